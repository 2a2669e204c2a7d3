/*
 * ImageView that, when its scale type is CENTER_CROP and a bitmap came in through setImageBitmap,
 * draws that bitmap scaled to the view's width with its aspect ratio kept and resizes its layout
 * height to match. In every other case it draws like a plain ImageView. Padding read in the two
 * XML constructors is applied again on each custom draw.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class FitXYImageView extends ImageView {

	float scale = 1;
	Bitmap bitmap;
	Matrix matrix = new Matrix();

	ViewTreeObserver vto = getViewTreeObserver();

	private Context mContext;
	private int originalWidth;
	private int originalHight;
	private int paddingleft;
	private int paddingright;
	private int paddingbottom;
	private int paddingtop;

	public FitXYImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// Padding comes from XML attributes; the one-argument constructor leaves all four at zero.
		paddingleft = getPaddingLeft();
		paddingright = getPaddingRight();
		paddingbottom = getPaddingBottom();
		paddingtop = getPaddingTop();
	}

	public FitXYImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		paddingleft = getPaddingLeft();
		paddingright = getPaddingRight();
		paddingbottom = getPaddingBottom();
		paddingtop = getPaddingTop();
	}

	public FitXYImageView(Context context) {
		super(context);
		mContext = context;
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 创建操作图片用的matrix 对象
		Matrix matrix = new Matrix();
		// 计算缩放比例
		float sx = (float) w / width;
		// Separate factors per axis, e.g. a 200x100 bitmap zoomed to 400x200 gives 2.0 on both.
		float sy = (float) h / height;
		matrix.postScale(sx, sy); // 设置缩放比例
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);// 建立新的bitmap，其内容是对原bitmap的缩放后的图
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.getScaleType() == ScaleType.CENTER_CROP
				&& getDrawable() != null) {
			if (null != bitmap) {
				originalWidth = bitmap.getWidth();
				originalHight = bitmap.getHeight();
				// 取控件width
				ViewGroup.LayoutParams para;
				para = getLayoutParams();
				int height = para.height;
				// The width sets the scale, e.g. a 720 px view and a 360x240 bitmap give 2.0 and a
				// 480 px height.
				scale = (float) 1.0 * getWidth() / originalWidth;
				Matrix matrix = new Matrix();

				para.height = (int) (scale * originalHight);

				Bitmap scaledBitmap = zoomBitmap(bitmap, (int) (scale * originalWidth),
						(int) (scale * originalHight));

				// Setting layout params asks for a new layout, so the view is resized to the new
				// height and drawn again.
				setLayoutParams(para);
				setPadding(paddingleft, paddingtop, paddingright, paddingbottom);
				// An identity matrix draws the scaled bitmap from the view's top-left corner.
				canvas.drawBitmap(scaledBitmap, matrix, null);

			} else {
				super.onDraw(canvas);
			}

		} else {
			super.onDraw(canvas);
		}

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Only bitmaps set through this method are kept for onDraw; other image setters leave the
		// stored bitmap unchanged.
		super.setImageBitmap(bm);
		// 当设置图片时，保存起来,每次此图片改变，就保存一次
		bitmap = bm;

	}
}
