/*
 * Draws an ImageView's image and badge itself: onDraw skips super.onDraw and draws the drawable
 * (or the background if there is none) into bounds inset from the top and right. It then overlays
 * the badge in the top-right corner when showRedBall is set. The ball is reset to 20dp on every
 * draw before the badge is drawn. A positive num is drawn at 13dp, capped as "99+", and the badge
 * and its text are both shifted down 5 px. If neither an image nor a background exists, nothing is
 * drawn, the badge included.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.utils.UIUtil;

/** 
 * 覆盖ImageView，在其右上角显示一个带数字的红色小球 
 * 提供设置显示数字的方法、接口，当数字为0时：只画小球，不画数字 
 */  
public class NumImageView extends ImageView {  
  
    private int num = 0;  
  
    private Context mContext;  
  
    Paint countPaint;  
    String text;  
    private float textsize;  
    private float textwidth;  
    private float textHight;  
  
    private boolean showRedBall = false;  
  
    public int mWidth;  
  
    public int mHight;  
  
    public int ballWidth = 40;  
  
    public int ballHight = 40;  
  
    private int baseSize = 50;  
  
    /**
     * Takes baseSize's 50 because that field is declared and initialised first.
     */
    public int numSize = baseSize;  
  
    public int numColor = Color.WHITE;  
  
    public NumImageView(Context context) {  
        super(context);  
  
        mContext = context;  
  
        initialize();  
    }  
  
    public NumImageView(Context context, int num) {  
        super(context);  
  
        this.num = num;  
  
        mContext = context;  
        initialize();  
    }  
  
    public NumImageView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
  
        mContext = context;  
        initialize();  
    }  
  
    private void initialize() {  
        DisplayMetrics dm = new DisplayMetrics();  
        dm = getResources().getDisplayMetrics();  
        density = dm.density;  
    }  
    
    private float density;

	private Drawable mDrawable;
	
    public int getFontHeight(float fontSize) {  
        Paint paint = new Paint();  
        paint.setTextSize(fontSize);  
        Paint.FontMetrics fm = paint.getFontMetrics();  
        return (int) Math.ceil(fm.descent - fm.top) + 2;  
    }  
  
    /**
     * Same shrink loop as NumButton's, but starting from numSize with a 20 px margin, so a 40 px
     * ball needs text of 20 px or less each way.
     */
    public void fitTextSize(String text, Paint paint) {  
        boolean done = true;  
  
        paint.setTextSize(numSize);  
        textwidth = paint.measureText(text);  
        textHight = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);  
  
        done = false;  
  
        // shrink the text size until it fits inside the ball
        while (!done) {  
            done = true;  
  
            if (textwidth > (ballWidth - 20) || textHight > (ballHight - 20)) {  
                done = false;  
  
                textsize = paint.getTextSize();  
                textsize--;  
  
                paint.setTextSize(textsize);  
                textwidth = paint.measureText(text);  
                textHight = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);  
  
            }  
        }  
    }  
  
    private void drawBall(Canvas canvas) {  
        Bitmap ballBMP = null;  
  
        // The plain bitmap resizes the ball for this draw only, since onDraw resets both sizes to
        // 20dp before each call.
        if (num <= 0) {  
            ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.newnotice);  
            ballHight = ballBMP.getHeight();  
            ballWidth = ballBMP.getWidth();  
        } else {  
            ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notice_num);  
        }  
  
        // The rectangle starts 5 px below the top edge, matching the +5 in drawNum's baseline.
        Rect ballRect = new Rect(mWidth - ballWidth, 5, mWidth, ballHight+5);  
  
        Paint p = new Paint();  
        p.setDither(true);  
        p.setFilterBitmap(true);  
        canvas.drawBitmap(ballBMP, null, ballRect, p);  
  
        if (num > 0) {  
            drawNum(canvas);  
        }  
    }  
  
    private void drawNum(Canvas canvas) {  
        if (num <= 99) {  
            text = String.valueOf(num);  
        } else {  
            text = "99+";  
        }  
  
        // textsize is set only by fitTextSize, so until that has run the paint is rebuilt at 13dp
        // and remeasured on every draw.
        if (textsize <= 0) {  
            countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);  
            countPaint.setColor(numColor);  
            
            countPaint.setTextSize(UIUtil.dip2px(mContext, 13));
            textwidth = countPaint.measureText(text);  
            textHight = (int) Math.ceil(countPaint.getFontMetrics().descent - countPaint.getFontMetrics().ascent); 
        }  
  
        // Centres the text horizontally on the ball, as in NumButton.
        int numLeft = mWidth - (int) countPaint.measureText(text) / 2 - ballWidth / 2;
  
        
        // Baseline is 4/5 of the average of text and ball heights plus the 5 px offset, e.g. text
        // 36 and ball 40 give 76 / 2 * 0.8 + 5 = 35.4.
        float baseline = (textHight + ballHight) / 2.0f * 4.0f / 5.0f+5;  
        
        canvas.drawText(text, numLeft, baseline, countPaint);  
    }  
  
    public int getNum() {  
        return num;  
    }  
  
    public boolean isShowRedBall() {  
        return showRedBall;  
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
         
    	// The image drawable comes first, then the background; with neither, onDraw returns before
    	// drawing anything.
    	mDrawable = getDrawable();
    	
    	if (null == mDrawable) {
			mDrawable = getBackground();
			if (null == mDrawable) {
				return;
			}
		}
    	
        mWidth = getWidth();  
        mHight = getHeight();  
  
          // The ball is set to 20dp on every draw, overriding the 40 px defaults and any size
          // drawBall adopted.
          ballWidth = UIUtil.dip2px(mContext, 20); 
          ballHight = ballWidth; 
        
          // Leaves a third of the ball free at the top and right so the badge overlaps the image's
          // corner, e.g. a 40 px ball gives top 13 and right mWidth - 13 (integer division).
          mDrawable.setBounds(0, ballHight/3, mWidth - ballWidth/3, mHight);
          
          mDrawable.draw(canvas);  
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
