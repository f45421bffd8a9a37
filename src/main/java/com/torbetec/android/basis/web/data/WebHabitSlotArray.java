package com.torbetec.android.basis.web.data;

import java.util.ArrayList;

public class WebHabitSlotArray {

	private ArrayList<WebHabitSlot> mFilteredList = new ArrayList<WebHabitSlot>();
	private boolean mHasEmptySlot = false;

	/**
	 * Slots whose habit is null are left out and only recorded in mHasEmptySlot, so the filtered
	 * list holds filled slots only.
	 */
	public WebHabitSlotArray(ArrayList<WebHabitSlot> fullList) {
		for (WebHabitSlot habitSlot : fullList) {
			if (habitSlot.habit == null)
				mHasEmptySlot = true;
			else
				mFilteredList.add(habitSlot);
		}
	}

	/**
	 * Position indexes the filled slots only, so it can differ from the slot's index in the list
	 * given to the constructor.
	 */
	public WebHabitSlot get(int position) {
		return mFilteredList.get(position);
	}

	/**
	 * True if the list given to the constructor held at least one slot
	 * without a habit.
	 */
	public boolean hasEmptySlot() {
		return mHasEmptySlot;
	}

	public int numFilledSlots() {
		return mFilteredList.size();
	}

}
