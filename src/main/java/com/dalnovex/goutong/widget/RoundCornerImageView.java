package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * NumImageView whose picture is clipped to rounded corners. The red ball keeps its corner.
 */
public class RoundCornerImageView extends NumImageView {

	private Path mClipPath = new Path();
	private RectF mRect = new RectF();
	private float mRadius;
	private int mBallSize;

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Corner radius of 6dp.
		mRadius = 6 * density;
		// Same 20 dip as the ball NumImageView draws.
		mBallSize = (int) (20 * density + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		mClipPath.reset();
		// NumImageView insets the picture by a third of the ball at the top and right.
		mRect.set(0, mBallSize / 3, w - mBallSize / 3, h);
		mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		if (isShowRedBall()) {
			// Leaves the top-right strip under the ball uncut, so the ball is not clipped. Both
			// shapes wind clockwise, so the clip is their union.
			mRect.set(w - mBallSize, 0, w, 2 * mBallSize + 5);
			mClipPath.addRect(mRect, Path.Direction.CW);
		}
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}

}
