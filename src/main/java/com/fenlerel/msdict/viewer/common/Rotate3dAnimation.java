package com.fenlerel.msdict.viewer.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified
 * angles.
 */
public class Rotate3dAnimation extends Animation {
  private final float fromDegrees;
  private final float toDegrees;
  private final float centerX;
  private final float centerY;
  private Camera camera;

  /**
   * Creates a new 3D rotation on the Y axis. The rotation is defined by its
   * start angle and its end angle. Both angles are in degrees. The rotation is
   * performed around a center point on the 2D space, defined by a pair of X
   * and Y coordinates, called centerX and centerY.
   *
   * @param fromDegrees the start angle of the 3D rotation
   * @param toDegrees the end angle of the 3D rotation
   * @param centerX the X center of the 3D rotation
   * @param centerY the Y center of the 3D rotation
   */
  public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
    this.fromDegrees = fromDegrees;
    this.toDegrees = toDegrees;
    this.centerX = centerX;
    this.centerY = centerY;
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
    // A fresh Camera per initialize; applyTransformation relies on it, so the animation must be
    // initialized before it runs.
    camera = new Camera();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Linear blend of the two angles: from 0 to 90 at time 0.5 gives 45 degrees.
    float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

    final Matrix matrix = t.getMatrix();

    // save and restore keep each frame's rotation from adding to the previous one.
    camera.save();
    camera.rotateY(degrees);
    camera.getMatrix(matrix);
    camera.restore();

    // Moving the center to the origin before the rotation and back after it makes the turn happen
    // around (centerX, centerY) instead of the view's top-left corner.
    matrix.preTranslate(-centerX, -centerY);
    matrix.postTranslate(centerX, centerY);
  }
}
