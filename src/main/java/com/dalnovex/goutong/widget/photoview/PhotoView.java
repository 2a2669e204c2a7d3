package com.dalnovex.goutong.widget.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and drag through a PhotoViewAttacher. Each new picture is fitted
 * to the view again.
 */
public class PhotoView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		super(context);
		// The attacher switches the scale type to MATRIX and takes over the touch listener.
		mAttacher = new PhotoViewAttacher(this);
	}

	// setImageBitmap and setImageResource both end here or in setImageResource below.
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// mAttacher is assigned only after the ImageView constructor returns, so any call made
		// during super construction sees null here.
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

}
