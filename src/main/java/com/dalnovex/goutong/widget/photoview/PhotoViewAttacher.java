package com.dalnovex.goutong.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.dalnovex.goutong.widget.photoview.gestures.GestureDetector;
import com.dalnovex.goutong.widget.photoview.gestures.OnGestureListener;
import com.dalnovex.goutong.widget.photoview.gestures.ScaleDragDetector;

/**
 * Gives an ImageView pinch zoom (1x to 3x) and drag. The picture is fitted to the view
 * (center, keeping its ratio) and the user's zoom and pan sit on top of that fit. While the
 * picture rests against a side edge, a drag past it is left to the parent, e.g. a ViewPager.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 3.0f;

	private final ImageView mImageView;
	private final GestureDetector mDetector;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];
	private int mViewWidth;
	private int mViewHeight;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setScaleType(ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		// If the view is already attached, the listener is registered now, because the attach
		// callback below fires only on later attaches.
		if (imageView.getWindowToken() != null) {
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
		imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				v.getViewTreeObserver().addOnGlobalLayoutListener(PhotoViewAttacher.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoViewAttacher.this);
			}
		});
		mDetector = new ScaleDragDetector(imageView.getContext());
		mDetector.setOnGestureListener(this);
	}

	/**
	 * Fits the current drawable to the view again and drops the user's zoom and pan.
	 */
	public void update() {
		mViewWidth = mImageView.getWidth();
		mViewHeight = mImageView.getHeight();
		mBaseMatrix.reset();
		Drawable d = mImageView.getDrawable();
		// Without a drawable, or before layout has given the view a size, the base matrix stays
		// identity, so nothing is mapped into an empty rect.
		if (d != null && mViewWidth > 0 && mViewHeight > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			// Example: a 400x200 picture in a 200x300 view scales by 0.5 to 200x100 and is moved
			// down 100 to center it.
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, mViewWidth, mViewHeight), Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		applyMatrix();
	}

	@Override
	public void onGlobalLayout() {
		// Refits only when the size has changed. update drops the user's zoom, so refitting on
		// every layout pass would undo it.
		if (mImageView.getWidth() != mViewWidth || mImageView.getHeight() != mViewHeight) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// With no picture, returning false leaves the touch to other handlers.
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		if (ev.getAction() == MotionEvent.ACTION_DOWN && parent != null) {
			// The parent is stopped from intercepting at the first touch so pinch and drag reach
			// this view. onDrag may hand the gesture back.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		mDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// During a pinch, movement comes from the scale focus point. A drag here would move the
		// picture twice.
		if (mDetector.isScaling()) {
			return;
		}
		mSuppMatrix.postTranslate(dx, dy);
		checkAndApplyMatrix();
		ViewParent parent = mImageView.getParent();
		// This check runs after clamping. If the left edge is still at or right of the view's left
		// side while dragging right, or the right edge has reached the view's right side while
		// dragging left, the parent may take over.
		if (parent != null && ((dx > 0 && mDisplayRect.left >= 0)
				|| (dx < 0 && mDisplayRect.right <= mViewWidth))) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// The scale is relative to the fitted picture. Example: at 2.5 with a factor of 1.5 the
		// result would be 3.75, so the factor becomes 3 / 2.5 = 1.2.
		if (scale * scaleFactor > MAX_SCALE) {
			scaleFactor = MAX_SCALE / scale;
		} else if (scale * scaleFactor < MIN_SCALE) {
			scaleFactor = MIN_SCALE / scale;
		}
		mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		checkAndApplyMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// This reads only the zoom on top of the fit. No rotation is ever applied, so MSCALE_X is
		// the scale.
		return mValues[Matrix.MSCALE_X];
	}

	// Centers the picture on an axis where it is smaller than the view, else keeps the view filled.
	private void checkAndApplyMatrix() {
		updateDisplayRect();
		float deltaX = 0, deltaY = 0;
		if (mDisplayRect.width() <= mViewWidth) {
			// Example: a picture 100 wide in a 300 view with left 20 gets deltaX = 100 - 20 = 80,
			// so left becomes 100.
			deltaX = (mViewWidth - mDisplayRect.width()) / 2 - mDisplayRect.left;
		} else if (mDisplayRect.left > 0) {
			deltaX = -mDisplayRect.left;
		} else if (mDisplayRect.right < mViewWidth) {
			deltaX = mViewWidth - mDisplayRect.right;
		}
		if (mDisplayRect.height() <= mViewHeight) {
			deltaY = (mViewHeight - mDisplayRect.height()) / 2 - mDisplayRect.top;
		} else if (mDisplayRect.top > 0) {
			deltaY = -mDisplayRect.top;
		} else if (mDisplayRect.bottom < mViewHeight) {
			deltaY = mViewHeight - mDisplayRect.bottom;
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
		applyMatrix();
		// The rect is refreshed after the correction, so the edge test in onDrag sees the clamped
		// position.
		updateDisplayRect();
	}

	private void updateDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d != null) {
			mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			getDrawMatrix().mapRect(mDisplayRect);
		}
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private void applyMatrix() {
		mImageView.setImageMatrix(getDrawMatrix());
	}

}
