/*
 * Each frame, applyTransformation interpolates an angle and a camera depth, turns a Camera by them
 * to get a perspective matrix, and shifts that matrix so the turn is about (centerX, centerY). The
 * Camera is made in initialize, which the animation framework calls before the first frame.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical (Y) axis through (centerX, centerY), from fromDegrees to
 * toDegrees, seen through a perspective camera. depthZ pushes the view away from the camera: with
 * reverse the push grows from 0 to depthZ during the animation, otherwise it shrinks from depthZ to
 * 0.
 */
public class Rotate3dAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;

    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A frame applied before initialize would find camera null.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 0 to 90 degrees at interpolatedTime 0.5 the angle is 45.
        float angle = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        // With depthZ 300 and interpolatedTime 0.25, the push is 225 without reverse and 75 with
        // it.
        float push = depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime);

        Matrix matrix = t.getMatrix();
        // The same Camera serves every frame, so save and restore stop one frame's translate and
        // rotate from piling onto the next.
        camera.save();
        camera.translate(0.0f, 0.0f, push);
        camera.rotateY(angle);
        // getMatrix overwrites the Transformation's matrix with the camera's, so the recentring
        // below works on that fresh matrix.
        camera.getMatrix(matrix);
        camera.restore();

        // The camera turns about the view's origin; shift so that the turn is about the centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
