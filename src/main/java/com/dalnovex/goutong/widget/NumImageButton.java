/*
 * Adds a badge to an ImageButton: when showRedBall is set, onDraw draws the normal image and then
 * the "newnotice" bitmap scaled into a fixed-size square at the top-right. For a positive num it
 * adds the raw count in bold, with no cap, at a fixed baseline. Sizes are raw pixels with no
 * density conversion.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.dalnovex.goutong.R;

/** 
 * 覆盖ImageButton，在其右上角显示一个带数字的红色小球 
 * 提供设置显示数字的方法、接口，当数字为0时：只画小球，不画数字 
 */  
public class NumImageButton extends ImageButton {  
  
    private int num = 0;  
  
    private Context mContext;  
  
    private boolean showRedBall = false;  
  
    public int mWidth;  
  
    public int mHight;  
  
    /**
     * Ball size in raw pixels; nothing in this class changes it, so the badge is always 40x40 px
     * unless a caller sets these public fields.
     */
    public int ballWidth = 40;  
  
    public int ballHight = 40;  
  
    /**
     * Zero means use baseSize (25 px) for the count; any other value is used directly as the text
     * size.
     */
    public int numSize = 0;  
  
    private float baseSize = 25;  
  
    public int numColor = Color.WHITE;  
  
    public NumImageButton(Context context) {  
        super(context);  
  
        mContext = context;  
    }  
  
    public NumImageButton(Context context, int num) {  
        super(context);  
  
        this.num = num;  
  
        mContext = context;  
    }  
  
    public NumImageButton(Context context, AttributeSet attrs) {  
        super(context, attrs);  
  
        mContext = context;  
    }  
  
    private void drawBall(Canvas canvas) {  
        Bitmap ballBMP = null;  
  
        // The rectangle spans ballWidth by ballHight from the view's top-right corner.
        int right ,left ;
        int top ,bottom;
        right = this.mWidth;
        left = this.mWidth - this.ballWidth;
        top = 0;
        bottom = this.ballHight;
        
        
        // The same bitmap is used whatever the count.
        ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.newnotice);

        Rect ballRect = new Rect(left, top, right, bottom); 
        Paint p = new Paint();  
        p.setDither(true);  
        p.setFilterBitmap(true);  
        canvas.drawBitmap(ballBMP, null, ballRect, p);  
  
        if (num > 0) {  
            drawNum(canvas);  
        }  
    }  
  
    private void drawNum(Canvas canvas) {  
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);  
        p.setColor(numColor);  
        p.setTypeface(Typeface.DEFAULT_BOLD);  
        if (numSize!= 0) {  
            p.setTextSize(numSize);  
        } else {  
            p.setTextSize(baseSize);  
        }  
  
        // Centres the digits on the ball's centre line, e.g. width 120, text 14, ball 40 gives 120
        // - 7 - 20 = 93.
        int left_x = mWidth - (int) p.measureText(String.valueOf(num)) / 2 - ballWidth / 2;  
        // The baseline is a fixed 26 px from the top, independent of ballHight or the text size.
        int top_y = 26 ;  
          
        canvas.drawText(String.valueOf(num), left_x, top_y, p);  
    }  
  
    public int getNum() {  
        return num;  
    }  
  
    public boolean isShowRedBall() {  
        return showRedBall;  
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
  
        // Uses the canvas size rather than the view size to place the badge.
        mWidth = canvas.getWidth();  
        mHight = canvas.getHeight();  
  
        if (showRedBall) {  
            drawBall(canvas);  
        }  
    }  
  
    public void setNum(int num) {  
        this.num = num;  
    }  
  
    public void setShowRedBall(boolean showRedBall) {  
        this.showRedBall = showRedBall;  
    }  

}
