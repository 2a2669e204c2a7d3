/*
 * Adds a badge to a Button: when showRedBall is set, onDraw draws the normal button and then a
 * badge bitmap in the top-right corner. For a positive num it draws the count (shown as "99+"
 * above 99) centred over the badge, with a text size shrunk to fit. For zero or less it draws a
 * different bitmap at that bitmap's own pixel size. Every constructor runs initialize, which sets
 * the ball and base text sizes in dp. The setters only store values, so a change appears on the
 * next draw of the view.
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
import android.util.DisplayMetrics;
import android.widget.Button;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;

public class NumButton extends Button {

	 /**
	  * Badge count; zero or less selects the plain "newnotice" bitmap with no number.
	  */
	 private int num = 0;  
	  
	    private Context mContext;  
	  
	    Paint countPaint;  
	    /**
	     * Cached between draws: text is the string drawn last, and textsize stays 0 until
	     * fitTextSize has had to shrink the paint at least once.
	     */
	    String text;  
	    private float textsize;  
	    private float textwidth;  
	    private float textHight;  
	  
	    private boolean showRedBall = false;  
	  
	    public int mWidth;  
	  
	    public int mHight;  
	  
	    /**
	     * Both ball sizes are replaced by 18dp in initialize, so these defaults never reach a
	     * draw.
	     */
	    public int ballWidth = 26;  
	  
	    public int ballHight = 26;  
	  
	    private int baseSize = 18;  
	  
	    public int numColor = Color.WHITE;  
	  
	    public NumButton(Context context) {  
	        super(context);  
	  
	        mContext = context;  
	        initialize();  
	    }  
	  
	    public NumButton(Context context, int num) {  
	        super(context);  
	  
	        this.num = num;  
	  
	        mContext = context;  
	        initialize();  
	    }  
	  
	    public NumButton(Context context, AttributeSet attrs) {  
	        super(context, attrs);  
	  
	        mContext = context;  
	        initialize();  
	    }  
		  
	/**
	 * Converts sizes for the screen density, e.g. at density 2 the ball becomes 36 px square and
	 * text fitting starts at 56 px.
	 */
	private void initialize() {  
        DisplayMetrics dm = new DisplayMetrics();  
        dm = getResources().getDisplayMetrics();  
        density = dm.density;  
        
        ballWidth = UIUtil.dip2px(mContext, 18);
        ballHight = ballWidth;
        baseSize = UIUtil.dip2px(mContext, 28);
    }

	private float density;
	
    /**
     * Returns the font's top-to-descent height, rounded up, plus 2 px of padding.
     */
    public int getFontHeight(float fontSize) {  
        Paint paint = new Paint();  
        paint.setTextSize(fontSize);  
        Paint.FontMetrics fm = paint.getFontMetrics();  
        return (int) Math.ceil(fm.descent - fm.top) + 2;  
    }  
  
    /**
     * Starts the paint at baseSize and lowers it 1 px at a time until the text fits the ball less
     * 4 px each way. The final size stays in the paint, and textwidth and textHight hold its
     * measurements. With a 36 px ball, both width and height must reach 32 px or less.
     */
    public void fitTextSize(String text, Paint paint) {  
        boolean done = true;  
  
        paint.setTextSize(baseSize);  
        textwidth = paint.measureText(text);  
        textHight = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);  
  
        done = false;  
  
        // shrink the text size until it fits inside the ball
        while (!done) {  
            done = true;  
  
            // Either dimension being too large forces another shrink step; the loop ends only when
            // both fit.
            if (textwidth > (ballWidth - 4) || textHight > (ballHight - 4)) {  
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
  
        // The plain bitmap also resizes the ball to its pixel size, and those sizes stay in the
        // fields for later draws, including ones with a positive count.
        if (num <= 0) {  
            ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.newnotice);  
            ballHight = ballBMP.getHeight();  
            ballWidth = ballBMP.getWidth();  
        } else {  
            ballBMP = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notice_num);  
        }  
  
        // The badge is anchored to the view's top-right corner, and the bitmap is scaled into this
        // rectangle.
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
        if (num <= 99) {  
            text = String.valueOf(num);  
        } else {  
            text = "99+";  
        }  
  
        // The paint is built and fitted only while no shrunk size has been recorded; after that,
        // the size fitted for an earlier text is reused for later counts.
        if (textsize <= 0) {  
            countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);  
            countPaint.setColor(numColor);  
            countPaint.setTypeface(Typeface.DEFAULT_BOLD);  
  
            fitTextSize(text, countPaint);  
            LogUtil.logE("NUMImageVIEW","textHight is "+textHight);
            LogUtil.logE("NUMImageVIEW","textwidth is "+textwidth);
            LogUtil.logE("NUMImageVIEW","ballWidth is "+ballWidth);
            LogUtil.logE("NUMImageVIEW","ballHight is "+ballHight);
            LogUtil.logE("NUMImageVIEW","textsize is "+textsize);
        }  
  
        // Centres the text on the ball's centre line, e.g. view width 100, ball 36, text 20 gives
        // 100 - 10 - 18 = 72.
        int numLeft = mWidth - (int) countPaint.measureText(text) / 2 - ballWidth/2;
		
        
        // Baseline is 4/5 of the average of text and ball heights, e.g. text 20 and ball 36 give
        // 56 / 2 * 0.8 = 22.4.
        float baseline = (textHight + ballHight) / 2.0f*4.0f/5.0f;
       
        LogUtil.logE("NUMImageVIEW","countPaint textsize is "+countPaint.getTextSize());
        
        canvas.drawText(text,numLeft, baseline, countPaint);  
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
  
        // The size is captured before drawBall, which positions the badge from mWidth.
        mWidth = getWidth();  
        mHight = getHeight();  
  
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
