package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalnovex.goutong.R;

/**
 * Radar dial (bg_radar) with a sweeping beam (scan_radar). While attached it turns the beam by
 * the angle speed each frame, and reports every frame, every full turn and the end of the last
 * turn to the ScanCallBack.
 */
public class RadarView extends View {

	private static final int FRAME_DELAY = 40; // 毫秒

	private Drawable mBackground;
	private Drawable mBeam;
	/**
	 * With the defaults, one turn at 1 degree a frame takes 360 frames of 40 ms, which is 14.4 s.
	 */
	private int mScanCount = 1;
	private int mAngleSpeed = 1;
	private int mAngle = 0;
	private int mTurns = 0;
	private boolean mScanEnded = false;
	private RadarPopWindow.ScanCallBack mScanCallBack;

	private Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (mScanEnded) {
				return;
			}
			// A speed of 0 or less never reaches 360, so the scan would never end.
			mAngle += mAngleSpeed;
			if (mScanCallBack != null) {
				mScanCallBack.onTick();
			}
			if (mAngle >= 360) {
				// The overshoot is kept. For example, 358 + 5 gives 363, which becomes 3.
				mAngle -= 360;
				mTurns++;
				if (mScanCallBack != null) {
					mScanCallBack.onScanRepeat();
				}
				// A count of 0 or less also ends after the first turn.
				if (mTurns >= mScanCount) {
					mScanEnded = true;
					if (mScanCallBack != null) {
						mScanCallBack.onScanEnd();
					}
				}
			}
			// Runs on the ending frame too, so onDraw drops the beam.
			invalidate();
			if (!mScanEnded) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackground = getResources().getDrawable(R.drawable.bg_radar);
		mBeam = getResources().getDrawable(R.drawable.scan_radar);
	}

	public void setScanCount(int count) {
		mScanCount = count;
	}

	// 每帧转过的角度
	public void setAngleSpeed(int degree) {
		mAngleSpeed = degree;
	}

	public void setScanCallBack(RadarPopWindow.ScanCallBack cb) {
		mScanCallBack = cb;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reattaching resumes with the angle, turns and ended flag kept. An ended scan stays
		// stopped.
		postDelayed(mFrame, FRAME_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the frame loop so nothing is posted after detach.
		removeCallbacks(mFrame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		mBackground.setBounds(0, 0, w, h);
		mBackground.draw(canvas);
		if (!mScanEnded) {
			canvas.save();
			canvas.rotate(mAngle, w / 2f, h / 2f);
			mBeam.setBounds(0, 0, w, h);
			mBeam.draw(canvas);
			canvas.restore();
		}
	}

}
