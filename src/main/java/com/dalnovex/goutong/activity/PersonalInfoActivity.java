/*
 * Shows and edits the active account's profile: avatar, phone number, user ID, nickname, gender
 * and address. onCreate inflates this screen into the inherited llMainContainer, loads the active
 * profile from AccountListCache and fills the views. Tapping nickname, gender or address opens an
 * edit fragment in fragment_container and hides the main container until showMainContainer(true)
 * reloads the profile. Tapping the avatar row opens a popup to take a photo or pick one from the
 * gallery. The chosen image goes through the system crop action, comes back as a 320x320 bitmap,
 * and is JPEG-compressed, Base64-encoded and uploaded through ProfileProxy.
 */
package com.dalnovex.goutong.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.fragment.AddressListFragment;
import com.dalnovex.goutong.fragment.ChangeGenderFragment;
import com.dalnovex.goutong.fragment.UpdateNicknameFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.dalnovex.goutong.widget.UpdateUserAvatar;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

	private RoundCornerImageView rcivHead;

	private TextView tvPhoneNum;
	private TextView tvUserID;
	private TextView tvNickName;
	private TextView tvSex;
	private TextView tvAddress;
    private TextView logout_button;
	private LinearLayout llHead;
	private LinearLayout llNickName;
	private LinearLayout llSex;
	private LinearLayout llAddress;

	// 用于保存系统相机拍照时的图片路径
	private Uri mCaptureFileUri;

	// 头像缩略图
	private HashMap<String, SoftReference<Drawable>> mThumbnails;

	// 从系统相机拍照
	private final int REQUEST_CODE_TAKE_PICTURE = 0;
	// 从系统相册选择
	private final int REQUEST_CODE_CHOOSE_LIB = 1;
	// 图片裁切
	private final int REQUEST_CODE_CROP = 2;

	// 用户头像缓存所在目录
	private File mStorageFile;
	private Resources resources;
	/**
	 * Snapshot of the active profile; showMainContainer reloads it from AccountListCache so edits
	 * made by the fragments appear.
	 */
	private ProfileModel profileModel;

	private ProfileDbAdapter profileDbAdapter;

	private ProfileProxy mProfileProxy;

	/**
	 * Avatar-source popup, created anew on each avatar-row tap and dismissed after a choice or on
	 * close.
	 */
	private UpdateUserAvatar mUpdateUserAvatar;

	private ImageLoader loader;

	/**
	 * 头像裁剪
	 * 
	 * @param uri
	 */
	private void cropPicture(Uri uri) {
		// Asks the crop action for a 1:1 crop scaled to 320x320 with return-data true, so the
		// bitmap comes back inline under the "data" extra that the REQUEST_CODE_CROP branch reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROP);
	}

	private void setViewData() {
		// Country is a comma-separated string, and only a four-part value is shown: "a,b,c,d"
		// displays as "b d". Any other count leaves the address text unchanged.
		String[] address = profileModel.getCountry().split("\\,");
		if(address.length == 4){
			for(int i = 0; i < address.length; i++){
			}
			tvAddress.setText(address[1] + " "+address[3]);
		}
		// Any gender other than FEMALE is displayed as 男.
		if (profileModel.getGender().equals(AgentElements.Gender.FEMALE)) {
			tvSex.setText("女");
		} else {
			tvSex.setText("男");
		}
		tvNickName.setText(profileModel.getNickName());
	}

	private void startChangeAddress() {
		// All three start* methods follow one pattern: swap the editor into fragment_container and
		// put it on the back stack under a name so Back removes it.
		Fragment fragment = new AddressListFragment();
		FragmentManager fragmentmanager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentmanager.beginTransaction();
		transaction.addToBackStack("addressListFragment");
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commitAllowingStateLoss();
		// INVISIBLE keeps the container's layout space while hiding it; showMainContainer(true)
		// makes it visible again.
		llMainContainer.setVisibility(View.INVISIBLE);
	}

	private void startChangeGender() {
		Fragment fragment = new ChangeGenderFragment();
		FragmentManager fragmentmanager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentmanager.beginTransaction();
		transaction.addToBackStack("changeGenderFragment");
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commitAllowingStateLoss();
		llMainContainer.setVisibility(View.INVISIBLE);
	}

	private void startUpdateNickName() {
		Fragment fragment = new UpdateNicknameFragment();
		FragmentManager fragmentmanager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentmanager.beginTransaction();
		transaction.addToBackStack("updateNickFragment");
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commitAllowingStateLoss();
		llMainContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Null input gives null; Base64.DEFAULT wraps the output with line breaks.
	 */
	protected String encodeBase64(byte[] input) {
		if (input == null)
			return null;
		return Base64
				.encodeToString(input, Base64.DEFAULT);
	}

	/**
	 * Needs profileModel and loader set first, because it reads both directly. The avatar URL is
	 * the server avatar base followed by the profile's local photo path.
	 */
	public void initViews() {
		rcivHead = (RoundCornerImageView) this.findViewById(R.id.rcivHead);
		loader.displayImage(GTServerConfig.getAvatarUrl() + profileModel.getLocalPhotoPath(), rcivHead, R.drawable.default_head);
		tvPhoneNum = (TextView) this.findViewById(R.id.tvPhoneNum);
		tvPhoneNum.setText(profileModel.getMsisdn());
		tvUserID = (TextView) this.findViewById(R.id.tvUserID);
		tvUserID.setText(profileModel.getCommunicationId());
		tvNickName = (TextView) this.findViewById(R.id.tvNickName);
        logout_button = (TextView) this.findViewById(R.id.logout_button);
		tvSex = (TextView) this.findViewById(R.id.tvSex);
		tvAddress = (TextView) this.findViewById(R.id.tvAddress);
		llHead = (LinearLayout) this.findViewById(R.id.llHead);
		llHead.setOnClickListener(this);
		llNickName = (LinearLayout) this.findViewById(R.id.llNickName);
		llSex = (LinearLayout) this.findViewById(R.id.llSex);
		llAddress = (LinearLayout) this.findViewById(R.id.llAddress);

		llAddress.setOnClickListener(this);
		llSex.setOnClickListener(this);
		llNickName.setOnClickListener(this);

		llHead.setOnClickListener(this);
        logout_button.setOnClickListener(this);
		rcivHead.setOnClickListener(this);
		// Every clickable view here shares this activity as listener; onClick tells them apart by
		// view id.
		btn_topleft.setOnClickListener(this);
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setText("");
		this.setTitle("个人信息");
		// Runs last because it writes into tvAddress, tvSex and tvNickName, found above.
		setViewData();
	}

	/**
	 * 处理相机及相册图片的回调事件
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results are ignored for all three request codes.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			// Gallery pick: the returned content Uri goes straight to cropping, and a null result
			// intent is skipped.
			case REQUEST_CODE_CHOOSE_LIB:
				try {
					if (null != data) {
						Uri fileUri = data.getData();
						cropPicture(fileUri);
					}
				} catch (Exception e) {
				}

				break;
			case REQUEST_CODE_TAKE_PICTURE:

				try {
					// Camera: the photo was written to mCaptureFileUri, set before launch, so that
					// file is cropped rather than anything in data.
					cropPicture(mCaptureFileUri);
				} catch (Exception e) {
				}

				break;
			case REQUEST_CODE_CROP:
				try {
					// Crop result: the bitmap from "data" is shown at once and compressed to JPEG
					// at quality 75 before encoding.
					Bundle extras = data.getExtras();
					ByteArrayOutputStream baos = null;
					if (extras != null) {
						Bitmap bitmap = extras.getParcelable("data");
						baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
						rcivHead.setImageBitmap(bitmap);
						String imageBase64 = encodeBase64(baos.toByteArray());
						// Uploads the encoded image for this user's system ID; the callback
						// decides the follow-up.
						mProfileProxy.updatePhotoByBase64(profileModel.getSysUserId(),
								imageBase64, new ProfileProxy.ProfileProxyCallback(){

									@Override
									public void onFailed(int errorCode) {
										Log.d("sessionnull", "update profile photo failed. ");
									}

									@Override
									public void onSuccess() {
										Log.d("sessionnull", "update profile photo success. ");
										
										// After a successful upload the avatar change is sent
										// through XMPP, and the cached large avatar for this phone
										// number is deleted.
										XmppProxy.getInstance(PersonalInfoActivity.this).sendChangeAvatarToServer();
										// 删除本地缓存的大头像
										if(!profileModel.getMsisdn().isEmpty()){
											String avatarPath = FileUtil.getLocalAvatarPath(getApplicationContext(),
				                    				profileModel.getMsisdn(),FileUtil.INDEX_LARGE);
											FileUtil.deleteFile(avatarPath);
										}
									}

									@Override
									public void onSuccess(Object obj) {
										
									}
									
								});
						
					}
				} catch (Exception e) {
				}

				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Handles this screen's rows and also the popup buttons capture_pic_bt, select_pic_bt and
		// close_update_avatar, since the popup is built with this activity as its second argument.
		switch (view.getId()) {
		case R.id.llHead:

			if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
				// A new popup is made on each tap and shown at the bottom of the main container.
				mUpdateUserAvatar = new UpdateUserAvatar(PersonalInfoActivity.this, this);
				mUpdateUserAvatar.showAtLocation(llMainContainer, Gravity.BOTTOM, 0, 0);
			} else {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
			}
			break;
		case R.id.rcivHead:
			// Tapping the avatar image itself opens MutilTouchImageActivity with no extras.
			startActivity(new Intent(this,MutilTouchImageActivity.class));
			break;
		case R.id.llNickName:

			if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
				startUpdateNickName();
			} else {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
			}
			break;
		case R.id.llSex:

			if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
				startChangeGender();
			} else {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
			}
			break;
		case R.id.llAddress:

			// Unlike nickname and gender, the address editor opens without a network check.
			startChangeAddress();

			break;
		case R.id.logout_button:
			logout();
			break;
		case R.id.capture_pic_bt:
			// 拍照获取头像

			if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
				try {
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera is told to write the full image to mStorageFile, which the
					// TAKE_PICTURE branch then crops.
					mCaptureFileUri = Uri.fromFile(mStorageFile);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							mCaptureFileUri);
					startActivityForResult(captureIntent,
							REQUEST_CODE_TAKE_PICTURE);
					if(mUpdateUserAvatar!=null)
					{
						if(mUpdateUserAvatar.isShowing())
						{
							mUpdateUserAvatar.dismiss();
						}
					}
				} catch (Exception e) {
				}
			} else {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
			}

			break;
		case R.id.select_pic_bt:
			// 从相册获取头像

			if (((AppContext) getApplicationContext()).getNetworkAvailable()) {
				try {
					Intent galleryIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					// OPENABLE limits the picker to items that can be opened as streams.
					galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
					galleryIntent.setType("image/*"); // 图片文件类型.*
					startActivityForResult(galleryIntent,
							REQUEST_CODE_CHOOSE_LIB);
					if(mUpdateUserAvatar!=null)
					{
						if(mUpdateUserAvatar.isShowing())
						{
							mUpdateUserAvatar.dismiss();
						}
					}
				} catch (Exception e) {
				}
			} else {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
			}

			break;
		case R.id.close_update_avatar:
			if(mUpdateUserAvatar!=null)
			{
				if(mUpdateUserAvatar.isShowing())
				{
					mUpdateUserAvatar.dismiss();
				}
			}
			break;
		case R.id.btn_topleft:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: loader and profileModel must exist before initViews reads them.
		super.onCreate(savedInstanceState);
		mThumbnails = new HashMap<String, SoftReference<Drawable>>();
		loader = ImageLoader.getInstance(getApplicationContext());
		View myView = localinflater.inflate(R.layout.persional_info_activity,
				null);
		// This screen's layout is placed inside the inherited main container, so hiding that
		// container hides the whole profile view.
		llMainContainer.addView(myView);

		resources = getResources();
		profileDbAdapter = ProfileDbAdapter.getInstance(this);
		profileModel = AccountListCache.getInstance(getApplicationContext()).getActiveProfile();

		mProfileProxy = new ProfileProxy(this);
        String imagePath = "";
        if(profileModel.getMsisdn() != null){
            imagePath = FileUtil.getLocalAvatarPath(getApplicationContext(), profileModel.getMsisdn(),FileUtil.INDEX_SMALL);
        }
		mStorageFile = new File(imagePath);
		// The camera target is a file at the external-storage root, named from the phone number at
		// the small-image index.
		mStorageFile = new File(Environment.getExternalStorageDirectory(), FileUtil.getImageName(profileModel.getMsisdn(),FileUtil.INDEX_SMALL));
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showMainContainer(true);

		}
		return true;
	}

	/**
	 * false does nothing. true shows the main container, reloads the active profile and rewrites
	 * nickname, gender and address, but not the avatar or phone number.
	 */
	public void showMainContainer(boolean show){

		if(show){
			llMainContainer.setVisibility(View.VISIBLE);
			profileModel = AccountListCache.getInstance(getApplicationContext()).getActiveProfile();
			setViewData();
		}
	}
}
