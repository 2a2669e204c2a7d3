/*
 * Callbacks a gesture detector invokes with drag deltas, fling start and velocity, and scale
 * factor.
 */
package com.dalnovex.goutong.widget.photoview.gestures;

public interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
