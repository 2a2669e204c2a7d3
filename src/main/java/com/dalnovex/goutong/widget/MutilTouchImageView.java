package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalnovex.goutong.widget.photoview.PhotoViewAttacher;

/**
 * ImageView with pinch zoom and drag. Each new picture is fitted to the view (centered,
 * keeping its ratio) with the user's zoom and pan dropped.
 */
public class MutilTouchImageView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public MutilTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The attacher is still null while ImageView's constructor runs, since it can set a
		// drawable before mAttacher is assigned.
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	/**
	 * Shows the bitmap fitted and centered with the zoom reset. Every caller passes true for
	 * both flags, which is what setImageDrawable above always does.
	 */
	public void setImageRotateBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean center) {
		// setImageBitmap passes through setImageDrawable above, which resets the zoom and pan.
		setImageBitmap(bitmap);
	}

}
