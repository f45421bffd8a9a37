/*
 * Animates a view by rotating it about the Y axis while moving it along the camera's Z axis,
 * pivoting on a fixed center point. Each frame, applyTransformation interpolates the angle,
 * applies a depth translation and the rotation with a Camera into the frame's matrix, then shifts
 * the pivot. The Camera is created in initialize, so initialize must run before the first frame.
 */
package com.torbetec.android.basis.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private final float      fromDegrees;
    private final float      toDegrees;
    private final float      centerX;
    private final float      centerY;
    private final float      depth;
    private final boolean    reverse;
    private Camera           camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
            float centerY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime,
            final Transformation t) {
        final float fromDegrees = this.fromDegrees;
        final float degrees = fromDegrees
                + (this.toDegrees - fromDegrees) * interpolatedTime;
        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translate and rotate from adding up on the shared
        // Camera.
        camera.save();
        // With reverse, depth grows from 0 to depth; otherwise it shrinks from depth to 0. With
        // depth 300 at time 0.25, that gives 75 and 225.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the center to the origin before the camera matrix and back after makes the
        // rotation pivot on (centerX, centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
