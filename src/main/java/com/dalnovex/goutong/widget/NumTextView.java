/*
 * Adds a badge to a Button: when showRedBall is set, onDraw draws the normal button and then a
 * badge bitmap in the top-right corner. For zero or less it uses the plain bitmap and adopts its
 * pixel size. For a positive count it uses the numbered bitmap and draws the count in bold, capped
 * as "99+". Sizes are raw pixels, and placement uses the canvas size.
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
import android.widget.Button;

import com.dalnovex.goutong.R;

/** 
 * 1、覆盖button，在其右上角画一个数字小球 
 * 2、提供设置显示数字的方法、接口，当数字为0时：只画小球，不画数字 
 */  
public class NumTextView extends Button {  
  
    private int num = 0;  
  
    private Context mContext;  
  
    private boolean showRedBall = false;  
  
    public int mWidth;  
  
    public int mHight;  
  
    public int ballWidth = 40;  
  
    public int ballHight = 40;  
  
    /**
     * Zero means use baseSize (25 px) for the count text.
     */
    public int numSize = 0;  
  
    private float baseSize = 25;  
  
    public int numColor = Color.WHITE;  
  
    public NumTextView(Context context) {  
        super(context);  
  
        mContext = context;  
    }  
  
    public NumTextView(Context context, int num) {  
        super(context);  
  
        this.num = num;  
  
        mContext = context;  
    }  
  
    public NumTextView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
  
        mContext = context;  
    }  
  
    private void drawBall(Canvas canvas) {  
        Bitmap ballBMP = null;  
  
        // Adopting the bitmap's size persists in the fields, so later positive-count draws use
        // that size instead of the 40 px default.
        if (num <= 0) {  
            ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.newnotice);  
            // 设置球的高宽，使其自适应Bitmap  
            ballHight = ballBMP.getHeight();  
            ballWidth = ballBMP.getWidth();  
        } else {  
            ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notice_num);  
        }  
  
        Rect ballRect = new Rect(mWidth - ballWidth, 0, mWidth, ballHight); 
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
        if (numSize != 0) {  
            p.setTextSize(numSize);  
        } else {  
            p.setTextSize(baseSize);  
        }  
  
        // 计算数字的绘制坐标  
        int left_x = mWidth - (int) p.measureText(String.valueOf(num)) / 2 - ballWidth / 2;  
        // Integer division drops the remainder before scaling, e.g. ballHight 40 gives 30, and 45
        // also gives 5 * 6 = 30.
        int top_y = ballHight/8*6 ;  
          
        if (num <= 99) {  
            canvas.drawText(String.valueOf(num), left_x, top_y, p);  
        } else {  
            canvas.drawText("99+", left_x, top_y, p);  
        }  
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
  
        // The canvas size, not the view size, positions the badge.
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
