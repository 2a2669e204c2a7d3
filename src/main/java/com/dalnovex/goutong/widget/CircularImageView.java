package com.dalnovex.goutong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalnovex.goutong.R;

/**
 * ImageView clipped to a circle, with an optional ring around it (attrs border, border_width,
 * border_color).
 */
public class CircularImageView extends ImageView {

	private boolean mBorder;
	private int mBorderWidth;
	private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mClipPath = new Path();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView);
		// The ring is on by default, 2dp wide and white. At density 1.5 the default width is 3px.
		mBorder = a.getBoolean(R.styleable.CircularImageView_border, true);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircularImageView_border_width,
				(int) (2 * getResources().getDisplayMetrics().density + 0.5f));
		mBorderPaint.setColor(a.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The smaller half-side is used, so the circle fits a view that is not square.
		float radius = Math.min(cx, cy);
		mClipPath.reset();
		mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// save and restore limit the clip to the picture, so the ring below is drawn unclipped.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorder && mBorderWidth > 0) {
			// A stroke is centered on its path, so insetting by half the width keeps the ring
			// inside the view. For example, a 100px view with a 4px ring uses radius 48.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

}
