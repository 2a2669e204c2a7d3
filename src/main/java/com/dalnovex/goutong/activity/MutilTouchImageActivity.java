/*
 * Full-screen viewer for one picture: either an explicit URL passed in the intent, or a user's
 * large head photo. onCreate first picks a full-image URL and an optional preview URL. If PIC_URL
 * is set it uses the PIC_URL and PRE_PIC_URL extras; otherwise it builds head-photo URLs from the
 * UID extra or, without one, from the active profile's msisdn. With a preview URL, a cached
 * preview bitmap is shown at once and replaced when the full image arrives asynchronously. If the
 * full image comes back null, the preview or the default_head drawable is shown instead. Tapping
 * the surrounding frame closes the viewer.
 */
package com.dalnovex.goutong.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.MutilTouchImageView;

public class MutilTouchImageActivity extends Activity implements
		View.OnClickListener {

	public static final String TAG = MutilTouchImageActivity.class
			.getSimpleName();
	private MutilTouchImageView mutil_iv;
	private FrameLayout fl_mutil;
	private ImageLoader loader;
	/**
	 * URL of the full image being requested; both init overloads set it before starting the load.
	 */
	private String PATH;
	private LinearLayout llTopBar;
	private Button btnSavePic;
	private String url;
	private String preUrl;
	private ProfileModel mProfileModel;
	/**
	 * Intent extra keys: UID picks whose head photo to show, PIC_URL and PRE_PIC_URL give explicit
	 * full and preview URLs.
	 */
	public static final String UID = "uid";
	public static final String PIC_URL = "pic_url";
	public static final String PRE_PIC_URL = "pre_pic_url";

	/**
	 * No-argument helper that shadows Activity's findViewById name; it only works after
	 * setContentView has run.
	 */
	private void findViewById() {
		mutil_iv = (MutilTouchImageView) findViewById(R.id.mutil_iv);
		fl_mutil = (FrameLayout) findViewById(R.id.fl_mutil);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		btnSavePic = (Button) findViewById(R.id.btnSavePic);
	}

	/**
	 * Single-URL path: nothing is shown until the asynchronous load returns, and id is the
	 * drawable decoded if that load yields null.
	 */
	private void init(String url, final int id) {
		loader = ImageLoader.getInstance(getApplicationContext());
		PATH = url;
		loader.getBitmapAsync(PATH, new ImageLoader.ImageCallBack() {

			@Override
			public void loadImage(Bitmap bitmap) {

				if (bitmap != null) {
					mutil_iv.setImageRotateBitmapResetBase(bitmap, true, true);
				} else {
					Bitmap bmp = BitmapFactory.decodeResource(getResources(),
							id);
					mutil_iv.setImageRotateBitmapResetBase(bmp, true, true);
				}
			}
		});
	}

	/**
	 * Preview path: the preview is looked up synchronously before the full image is requested.
	 */
	private void init(String pic_url, final String pre_pic_url, final int id) {
		loader = ImageLoader.getInstance(getApplicationContext());
		PATH = pic_url;
		// Show the cached preview first while the full image loads
		final Bitmap preBitmap= loader.getBitmap(pre_pic_url);
		if ( preBitmap!= null) {
			mutil_iv.setImageBitmap(preBitmap);
		}
		loader.getBitmapAsync(PATH, new ImageLoader.ImageCallBack() {

			@Override
			public void loadImage(Bitmap bitmap) {

				if (bitmap != null) {
					mutil_iv.setImageRotateBitmapResetBase(bitmap, true, true);
				} else {
					// On a failed full load, the preview already on screen is kept rather than
					// dropping back to the default drawable.
					if (preBitmap != null) {
						mutil_iv.setImageBitmap(preBitmap);	
					} else {
						// The default drawable is used only when both the full image and the
						// preview are missing.
						Bitmap bmp = BitmapFactory.decodeResource(getResources(),
								id);
						mutil_iv.setImageRotateBitmapResetBase(bmp, true, true);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the frame and the save button have cases; mutil_iv also uses this listener, but its
		// id falls to default, so tapping the image itself does nothing.
		case R.id.fl_mutil:
			finish();
			break;
		case R.id.btnSavePic:
			savePiceture();
			break;
		default:
			break;
		}
	}

	private void savePiceture() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mutil_image);
		findViewById();
		Intent intent=getIntent();
		// Without an explicit picture URL, both URLs are derived from one identity: the large
		// head-photo URL for the full image and the normal one for the preview.
		if (TextUtils.isEmpty(getIntent().getStringExtra(PIC_URL))) {
			// The active profile is fetched whenever PIC_URL is empty, even though only the no-UID
			// branch reads it.
			mProfileModel = AccountListCache.getInstance(
					getApplicationContext()).getActiveProfile();
			if (TextUtils.isEmpty(getIntent().getStringExtra(UID))) {
				url = ImageUtil.getLargeHeadPhotoImgUrl(
						MutilTouchImageActivity.this,
						mProfileModel.getMsisdn());
				preUrl = ImageUtil.getHeadPhotoImgUrl(
						MutilTouchImageActivity.this,
						mProfileModel.getMsisdn());
			} else {
				url = ImageUtil.getLargeHeadPhotoImgUrl(
						MutilTouchImageActivity.this,
						getIntent().getStringExtra(UID));
				preUrl = ImageUtil.getHeadPhotoImgUrl(
						MutilTouchImageActivity.this,
						getIntent().getStringExtra(UID));
			}

		} else {
			url = getIntent().getStringExtra(PIC_URL);
			// PRE_PIC_URL may be absent; preUrl is then null or empty, and the single-URL init is
			// chosen below.
			preUrl = intent.getStringExtra(PRE_PIC_URL);
		}

		mutil_iv.setOnClickListener(this);
		fl_mutil.setOnClickListener(this);
		btnSavePic.setOnClickListener(this);
		// Picks the overload by whether a preview URL exists; both overloads use default_head as
		// the last fallback.
		if (!TextUtils.isEmpty(preUrl)) {
			init(url, preUrl, R.drawable.default_head);
		} else {
			init(url, R.drawable.default_head);

		}
	}

}
