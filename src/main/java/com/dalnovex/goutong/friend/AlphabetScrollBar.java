/*
 * Draws a vertical index of "#" followed by A to Z in equal-height rows and turns touches on it
 * into letter selections. onMeasure derives the row height and text size that both draw and
 * moveToPostion rely on. On touch down or move, the y position maps to a row. The letter appears
 * in a centered popup, and the listener is told only when the letter differs from the last one
 * reported. Lifting the finger hides the popup and clears the remembered letter, so the next touch
 * reports again.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovex.goutong.R;

public class AlphabetScrollBar extends View {
	private Paint mPaint;
	/**
	 * Both values are 0 until the first onMeasure sets them from the view height.
	 */
	private float mTextSize = 0;
	private float mSingleHeight = 0;
	private OnAlphabetTouchedListener mListener;
	/**
	 * The last letter reported to the listener. It suppresses repeat callbacks while the finger
	 * stays in one row, and reset sets it back to null.
	 */
	private String mCurrentAlphabet = null;
	private TextView mTextView;
	private PopupWindow mPopupWindow;
	private String[] mAlphabetArray = { "#", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };

	public AlphabetScrollBar(Context context) {
		super(context);
		init(context);
	}

	public AlphabetScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mPaint = new Paint();
		mPaint.setColor(context.getResources().getColor(
				R.color.alphabet_text_color));
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		LayoutInflater mInflater = (LayoutInflater) (context
				.getSystemService(android.app.Service.LAYOUT_INFLATER_SERVICE));
		// Inflated without a parent because it becomes the popup's content. moveToPostion updates
		// its text.
		mTextView = (TextView) mInflater.inflate(R.layout.alphabet_popup, null);

		int size = context.getResources().getDimensionPixelSize(
				R.dimen.alphabet_popup_size);
		mPopupWindow = new PopupWindow(mTextView, size, size);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public interface OnAlphabetTouchedListener {
		void onAlphabetTouched(String alphabet);
	}

	private void moveToPostion(float y) {
		int height = getMeasuredHeight();
		// Touches above or below the bar are ignored, which keeps the computed row index inside
		// the array.
		if (y < 0 || y >= height) {
			return;
		}
		// Row index is y divided by row height. For example, with a height of 540 each of the 27
		// rows is 20 px, so y = 45 gives floor(2.25) = 2, which is "B".
		int position = (int) Math.floor(y / mSingleHeight);
		String alphabet = mAlphabetArray[position];
		mTextView.setText(alphabet);
		setCurrentTouchedAlphabet(alphabet);
	}

	private void setCurrentTouchedAlphabet(String alphabet) {
		// A null letter or an unchanged letter never reaches the listener, though the remembered
		// letter is still overwritten.
		if (alphabet != null && !alphabet.equals(mCurrentAlphabet)) {
			if (mListener != null) {
				mListener.onAlphabetTouched(alphabet);
			}
		}

		mCurrentAlphabet = alphabet;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getMeasuredWidth();
		for (int i = 0; i < mAlphabetArray.length; i++) {
			// The baseline sits half a text size below the row's middle, roughly centring the
			// glyph. With 20 px rows and about 16.7 px text, the first baseline is at about 18.3
			// px.
			canvas.drawText(mAlphabetArray[i], width / 2.0f,
					(mSingleHeight + mTextSize) / 2 + i * mSingleHeight,
					mPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		mSingleHeight = ((float) height) / mAlphabetArray.length;
		// The text is the row height divided by 1.2, so glyphs leave a gap between rows.
		mTextSize = mSingleHeight / 1.2f;
		mPaint.setTextSize(mTextSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundResource(0);
			invalidate();
			// falls through to show the touched letter
		case MotionEvent.ACTION_MOVE:
			moveToPostion(event.getY());
			// The popup is shown again on every move event, centred in the window that holds this
			// view.
			mPopupWindow.showAtLocation(this, Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL, 0, 0);
			break;
		case MotionEvent.ACTION_UP:
			reset();
			break;
		}

		// Returning true for every action keeps the move and up events coming to this view after
		// the down event.
		return true;
	}

	/**
	 * Public so the owner can clear the selection and hide the popup outside of a touch, as
	 * ACTION_UP does here.
	 */
	public void reset(){
		setBackgroundResource(0);
		mPopupWindow.dismiss();
		setCurrentTouchedAlphabet(null);
		
		invalidate();
	}
	
	public void setListener(OnAlphabetTouchedListener listener) {
		this.mListener = listener;
	}
}
