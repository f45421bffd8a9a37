/*
 * Computes a weighted overall fraction from per-step weights, the current step and the fraction
 * done within it, and notifies listeners on each change. setProgress and setStep set the position
 * directly and drop any linked sub-calculator. setSubCalculator instead follows a child calculator
 * and forwards its changes to this calculator's listeners. Moving backwards is logged and
 * asserted, not refused.
 */
package com.torbetec.android.basis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns weighted steps into overall progress in 0..1. A step may follow a sub-calculator
 * through setSubCalculator, whose progress becomes that step's inner progress.
 */
public class ProgressCalculator {

	/**
	 * Weight each step gets from the int constructor; changing it affects only calculators built
	 * afterwards.
	 */
	public static int defaultWeight = 1;

	private ArrayList<Integer> stepWeights;
	private int currentStep;
	private float stepProgress;
	private ProgressCalculator subCalculator;
	private ProgressListener subListener;

	private Set<ProgressListener> listeners = new HashSet<ProgressListener>();

	public static class ProgressListener {

		void onProgressChanged() {
		}
	};

	public ProgressCalculator() {
		stepWeights = new ArrayList<Integer>();
	}

	public ProgressCalculator(int expectedSteps) {
		stepWeights = new ArrayList<Integer>(expectedSteps);
		for (int i = 0; i < expectedSteps; i++) {
			stepWeights.add(defaultWeight);
		}
	}

	/**
	 * Only warns and asserts; the assert throws only when Java assertions are enabled, and the
	 * caller applies the new values either way.
	 */
	private void checkProgressDirection(int newStep, float newStepProgress) {
		if (newStep < currentStep) {
			Logger.warn("ProgressCalculator", String.format("Making backwards progress from step %d to step %d", currentStep, newStep));
			assert(false);
		} else if (newStep == currentStep && newStepProgress < stepProgress) {
			Logger.warn("ProgressCalculator", String.format("Making backwards progress within step %d from %f%% to %f%%", currentStep, stepProgress * 100f, newStepProgress * 100f));
			assert(false);
		}
	}

	/**
	 * Synchronized with addListener and removeListener so the set is not changed by those calls
	 * while it is walked.
	 */
	protected synchronized void notifyListeners() {
		for (ProgressListener l : listeners) {
			l.onProgressChanged();
		}
	}

	public void setStep(int step) {
		setProgress(step, 0);
	}

	public void setProgress(int step, float stepProgress) {
		checkProgressDirection(step, stepProgress);
		// A direct step or progress always drops any sub-calculator link.
		currentStep = step;
		if (subCalculator != null) {
			subCalculator.removeListener(subListener);
			subListener = null;
		}
		subCalculator = null;
		this.stepProgress = stepProgress;
		notifyListeners();
	}

	public void insertWeight(int step, int weight) {
		stepWeights.add(step, weight);
	}

	/**
	 * Does not check direction for the new step. The child's current value becomes this step's
	 * progress before listeners hear of the change.
	 */
	public void setSubCalculator(int step, ProgressCalculator subCalculator) {
		if (this.subCalculator != null) {
			this.subCalculator.removeListener(subListener);
		}
		currentStep = step;
		this.subCalculator = subCalculator;
		stepProgress = this.subCalculator.getProgress();
		notifyListeners();
		// Each child change is checked against the cached stepProgress and then passed on;
		// getProgress refreshes that cache.
		subListener = new ProgressListener() {
			@Override
			void onProgressChanged() {
				float newValue = ProgressCalculator.this.subCalculator.getProgress();
				checkProgressDirection(currentStep, newValue);
				notifyListeners();
			}
		};
		this.subCalculator.addListener(subListener);
	}

	public synchronized void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public int getStep() {
		return currentStep;
	}

	public synchronized void removeListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Divides the weights before the current step plus the current weight times stepProgress by
	 * the total weight. For example, weights 1, 1, 2 at step 2 with 0.5 give (2 + 2*0.5)/4 = 0.75.
	 * There must be more than currentStep weights, or get throws IndexOutOfBoundsException.
	 */
	public float getProgress() {
		int totalWeight = 0;
		for (int i = 0; i < stepWeights.size(); i++) {
			totalWeight += stepWeights.get(i);
		}

		float previousWeight = 0;
		for (int i = 0; i < currentStep; i++) {
			previousWeight += stepWeights.get(i);
		}

		if (subCalculator != null) {
			// Caches the sub-calculator's value in stepProgress, which checkProgressDirection compares
			// against.
			stepProgress = subCalculator.getProgress();
		}

		return (previousWeight + stepWeights.get(currentStep) * stepProgress) / totalWeight;
	}
}
