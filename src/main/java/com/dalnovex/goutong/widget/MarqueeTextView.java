/*
 * Scrolls a string leftward across the view by drawing it itself at a moving x coordinate, stepped
 * by a Handler loop on message 0. setMwidth gives the start x, and setText measures the string and
 * restarts the loop. Attaching the view starts the loop and detaching it stops the loop.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalnovex.goutong.utils.LogUtil;

public class MarqueeTextView extends TextView {
    private static final String TAG="MarqueeTextView";
    private String mText;
    private float mCoordinateX,mwidth,mHight,mTextHight,mTextWidth;
    private boolean mStopMarquee;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    // Moves 3px every 15ms until the text is fully off the left edge plus a 100px
                    // gap. For a 200px text that happens once x drops below -300, and then x
                    // resets to mwidth and scrolling resumes after 300ms.
                    if (!(mCoordinateX < -(mTextWidth + 100)))
                    {
                        mCoordinateX -= 3;
                        invalidate();
                        // Checking mStopMarquee keeps a message already being handled from
                        // rescheduling after detach.
                        if (!mStopMarquee)
                        {
                            sendEmptyMessageDelayed(0, 15);
                        }
                    }
                    else
                    {
                        mCoordinateX = mwidth;
                        invalidate();
                        if (!mStopMarquee)
                        {
                            sendEmptyMessageDelayed(0, 300);
                        }
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    };
    protected void onAttachedToWindow()
    {
        mStopMarquee = false;
        if (!TextUtils.isEmpty(mText))
        {
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
        super.onAttachedToWindow();
    }
    protected void onDetachedFromWindow()
    {
        mStopMarquee = true;
        if(mHandler.hasMessages(0)){
            mHandler.removeMessages(0);
        }

        super.onDetachedFromWindow();
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(mText))
        {
            this.getPaddingTop();
            this.getPaddingBottom();
            mHight = this.getHeight();
            // Baseline is (height + textSize) / 2, so height 40 and textSize 20 give y = 30, which
            // roughly centres the glyphs vertically.
            mTextHight = (mHight + this.getTextSize()) / 2;
            canvas.drawText(mText, mCoordinateX, mTextHight, this.getPaint());
        }
    }

    /**
     * If this is never called, mwidth stays 0 and each pass starts at the left edge.
     */
    public void setMwidth(float mwidth) {
        LogUtil.log(TAG,"setMwidth");
        this.mwidth = mwidth;
        mCoordinateX=mwidth;
    }

    /**
     * Keeps the string in mText for onDraw, resets x to the start and restarts the loop after
     * 500ms.
     */
    public void setText(String text) {
        LogUtil.log(TAG,"setText");
        mText = text;
        mTextWidth=this.getPaint().measureText(mText);
        mStopMarquee = false;
        mCoordinateX = mwidth;
        if(mHandler.hasMessages(0)){
            mHandler.removeMessages(0);
        }
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

}
