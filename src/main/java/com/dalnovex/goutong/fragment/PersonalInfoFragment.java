/*
 * Shows the active account's profile (avatar, phone number, communication ID, city, address,
 * gender and nickname) and lets the user change parts of it. onCreateView inflates the layout into
 * rl and loads profileModel, and findView and setListener depend on both. Tapping a row either
 * opens an edit fragment in the shared fragment_container or opens the avatar popup. A new avatar
 * goes from camera or gallery through a crop activity, is uploaded as Base64 through ProfileProxy,
 * and the upload result reaches mRefreshHandler, which closes the progress dialog, shows a toast
 * and updates the avatar.
 */
package com.dalnovex.goutong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.BaseActivity;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.MutilTouchImageActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.dao.AreaTableDao;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.QTResponse;
import com.dalnovex.goutong.model.UpdatePhotoResponse;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.dalnovex.goutong.widget.UpdateUserAvatar;
import com.dalnovex.goutong.xmpp.XmppProxy;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves this fragment's rows, the top back button and the avatar popup's
 * buttons, so onClick tells them apart by view id.
 */
public class PersonalInfoFragment extends BaseFragment implements
		View.OnClickListener {
	private HashMap<String, SoftReference<Drawable>> mThumbnails;
	private ImageLoader loader;

	private LayoutInflater mInflater;
	private RoundCornerImageView rcivHead;
	public TextView tvTitle;
	private TextView tvPhoneNum;
	private TextView tvUserID;
	private TextView tvSex;
	private TextView tvAddress;
	private TextView tvNickName;
	private TextView tvMyCity;
	private LinearLayout llHead;
	private LinearLayout llNickName;
	private LinearLayout llSex;
	private LinearLayout llAddress;
	private TextView logout_button;
	/**
	 * Taken from AccountListCache in onCreateView and read again by showMainContainer(true), so
	 * the labels follow the cache's current active profile.
	 */
	private ProfileModel profileModel;
	/**
	 * Created on the first crop result and reused after that; mRefreshHandler dismisses it on both
	 * success and failure.
	 */
	private ProgressDialog pd;
	// 顶部两个按钮
	public NumButton btn_topleft = null;
	public NumButton btn_topright = null;
	private Resources resources = null;
	private RelativeLayout rl;
	/**
	 * Set to mStorageFile's Uri just before the camera starts, because the camera writes the photo
	 * to that file and the result Intent need not carry it.
	 */
	private Uri mCaptureFileUri;
	/**
	 * Only set when onCreateView finds an active profile; its name comes from the phone number and
	 * FileUtil.INDEX_SMALL.
	 */
	private File mStorageFile;
	private UpdateUserAvatar mUpdateUserAvatar;
	/**
	 * Holds the cropped bitmap from the upload until the success message shows it and sets it back
	 * to null.
	 */
	private Bitmap mUpdateAvatar;
	/**
	 * What codes for mRefreshHandler; on success obj may carry a QTResponse with points
	 * information.
	 */
	public static final int MSG_UPDATE_AVATAR_SUCCESS = 1;
	public static final int MSG_UPDATE_AVATAR_FAIL = 2;

	/**
	 * Request codes for onActivityResult; the take-picture and choose-library results both go on
	 * to cropping and end as REQUEST_CODE_CROP.
	 */
	private final int REQUEST_CODE_TAKE_PICTURE = 0;
	private final int REQUEST_CODE_CHOOSE_LIB = 1;
	private final int REQUEST_CODE_CROP = 2;

	private ProfileDbAdapter profileDbAdapter;
	private AreaTableDao areaDbAdapter;

	private ProfileProxy mProfileProxy;

	private Gson gson = new Gson();

	/**
	 * Re-reads the active profile before refreshing the labels; false does nothing, so the
	 * container is never hidden here.
	 */
	public void showMainContainer(boolean isShow) {
		// 显示普通视图容器
		if (isShow) {
			rl.setVisibility(View.VISIBLE);
			profileModel = AccountListCache.getInstance(
					getActivity().getApplicationContext()).getActiveProfile();
			setViewData();
		}
	}

	/**
	 * Asks for a square (aspect 1:1) 320x320 crop with return-data set, so the cropped image comes
	 * back as a bitmap under "data" in the result extras rather than as a file.
	 */
	private void cropPicture(Uri uri) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("outputX", 320);
		cropIntent.putExtra("outputY", 320);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", true);
		startActivityForResult(cropIntent, REQUEST_CODE_CROP);
	}

	/**
	 * 设置view页面的资料
	 */
	private void setViewData() {
		// Country is the numeric area code (AddressListFragment writes it too); a non-numeric
		// value leaves the address text unchanged.
		try {
			tvAddress.setText(areaDbAdapter.querySingleAreaNameBycode(Integer.parseInt(profileModel.getCountry())));
		} catch (NumberFormatException e) {
		}

		// Any gender other than FEMALE or MALE clears the label.
		AgentElements.Gender gender = profileModel.getGender();
		if (gender.equals(AgentElements.Gender.FEMALE)) {
			tvSex.setText("女");
		} else if (gender.equals(AgentElements.Gender.MALE)) {
			tvSex.setText("男");
		} else {
			tvSex.setText("");
		}
		String nickname = profileModel.getNickName();
		tvNickName.setText(nickname);
	}

	/**
	 * 转跳到修改地址页面
	 */
	private void startChangeAddress() {
		// replace plus addToBackStack lets popBackStack or Back return to this fragment;
		// commitAllowingStateLoss commits even after state is saved, and the transaction can be
		// lost if that state is restored. The gender and nickname methods below work the same way.
		Fragment fragment = new AddressListFragment();
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.addToBackStack("addressListFragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * 转跳到修改性别页面
	 */
	private void startChangeGender() {
		Fragment fragment = new ChangeGenderFragment();
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.addToBackStack("changeGenderFragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * 转跳到修改昵称页面
	 */
	private void startUpdateNickName() {
		Fragment fragment = new UpdateNicknameFragment();
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.addToBackStack("updateNickFragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Null input gives null; Base64.DEFAULT breaks the output into lines every 76 characters.
	 */
	protected String encodeBase64(byte[] input) {
		if (input == null)
			return null;
		return Base64.encodeToString(input, Base64.DEFAULT);
	}

	@Override
	protected void findView() {
		// Every lookup goes through rl, so onCreateView must run first; the avatar only loads when
		// the local photo path is non-empty, as avatar base URL plus that path, with default_head
		// as placeholder.
		rcivHead = (RoundCornerImageView) rl.findViewById(R.id.rcivHead);
		if (!profileModel.getLocalPhotoPath().isEmpty()) {
			String url = GTServerConfig.getAvatarUrl()
					+ profileModel.getLocalPhotoPath();
			loader.displayImage(url, rcivHead, R.drawable.default_head);
		}

		tvPhoneNum = (TextView) rl.findViewById(R.id.tvPhoneNum);
		tvPhoneNum.setText(profileModel.getMsisdn());

		tvUserID = (TextView) rl.findViewById(R.id.tvUserID);
		tvUserID.setText(profileModel.getCommunicationId());

		tvMyCity = (TextView) rl.findViewById(R.id.tvMyCity);
		// Uses the same numeric country code as the address label; any exception, such as a
		// non-numeric code, leaves tvMyCity unset.
		String provinceCity = profileModel.getCountry();
		String city = "";
		try {
			int cityCode = Integer.parseInt(provinceCity);
			city = areaDbAdapter.querySingleAreaNameBycode(cityCode);
			tvMyCity.setText(city);
		} catch (Exception e) {
		}

		tvNickName = (TextView) rl.findViewById(R.id.tvNickName);

		logout_button = (TextView) rl.findViewById(R.id.logout_button);

		tvSex = (TextView) rl.findViewById(R.id.tvSex);
		tvAddress = (TextView) rl.findViewById(R.id.tvAddress);

		llHead = (LinearLayout) rl.findViewById(R.id.llHead);
		llNickName = (LinearLayout) rl.findViewById(R.id.llNickName);
		llSex = (LinearLayout) rl.findViewById(R.id.llSex);
		llAddress = (LinearLayout) rl.findViewById(R.id.llAddress);

		// 上方布局文件
		tvTitle = (TextView) rl.findViewById(R.id.tv_toptitle);
		btn_topleft = (NumButton) rl.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		tvTitle.setText("个人信息");

		// Has to come after the tvAddress, tvSex and tvNickName lookups above, since setViewData
		// writes to them.
		setViewData();
	}

	@Override
	public String getUmsAgentPageName() {
		return "我_设置_个人信息";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so no dialog appears and no upload starts.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_TAKE_PICTURE:
				try {
					cropPicture(mCaptureFileUri);
				} catch (Exception e) {
				}
				break;
			case REQUEST_CODE_CHOOSE_LIB:
				try {
					// A gallery result with no data is skipped; otherwise the picked content Uri
					// goes to cropping.
					if (data != null) {
						cropPicture(data.getData());
					}
				} catch (Exception e) {
				}
				break;
			case REQUEST_CODE_CROP:
				try {
					// A null data Intent throws here and the catch below posts the failure
					// message.
					Bundle extras = data.getExtras();
					if (extras != null) {
						if (pd == null) {
							pd = new ProgressDialog(mContext);
							pd.setCanceledOnTouchOutside(false);
						}
						// A dialog still showing from an earlier crop is dismissed first so only
						// one is shown; the progress layout is set after show().
						if (pd.isShowing())
							pd.dismiss();
						pd.show();
						pd.setContentView(R.layout.progress);

						mUpdateAvatar = extras.getParcelable("data");

						// The crop bitmap is compressed to JPEG at quality 75 in memory,
						// Base64-encoded and sent with the user's sysUserId.
						ByteArrayOutputStream bas = new ByteArrayOutputStream();
						mUpdateAvatar.compress(Bitmap.CompressFormat.JPEG, 75,
								bas);
						String b64Photo = encodeBase64(bas.toByteArray());

						mProfileProxy.updatePhotoByBase64(
								profileModel.getSysUserId(), b64Photo,
								new ProfileProxy.ProfileProxyCallback() {

									@Override
									public void onSuccess() {
									}

									// The XMPP avatar-change notice is sent before the response is
									// read. Then "head" gives rtnCode and rtnMsg and "body" is
									// parsed by Gson. Example: rtnCode "000000" with ptv present
									// posts SUCCESS with ptv; without ptv it posts a plain
									// SUCCESS; any other code toasts rtnMsg and posts FAIL; a
									// parse exception leaves accepted false and also posts FAIL.
									@Override
									public void onSuccess(Object info) {
										Log.d("sessionnull",
												"update profile photo success. ");
										XmppProxy xmppProxy = XmppProxy
												.getInstance(mContext);
										xmppProxy.sendChangeAvatarToServer();
										JSONObject jsonObject = (JSONObject) info;
										QTResponse ptvResponse = null;
										boolean accepted = false;
										try {
											String body = jsonObject
													.getString("body");
											JSONObject head = jsonObject
													.getJSONObject("head");
											String rtnCode = head
													.getString("rtnCode");
											String rtnMsg = head
													.getString("rtnMsg");
											// Only "000000" counts as success for the points
											// reward; any other code shows the server's rtnMsg,
											// and a failure message is posted below.
											if ("000000".equals(rtnCode)) {
												UpdatePhotoResponse response = gson
														.fromJson(
																body,
																UpdatePhotoResponse.class);

												if (response.getPtv() != null) {
													ptvResponse = response
															.getPtv();
													response.getPtv()
															.getPoints_count();
													response.getPtv()
															.getPoints_desc();
												}
												accepted = true;
											} else {
												DialogUtil.toast(mContext,
														rtnMsg);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (!accepted)
											mRefreshHandler
													.sendEmptyMessage(MSG_UPDATE_AVATAR_FAIL);
										else if (ptvResponse != null)
											mRefreshHandler
													.obtainMessage(
															MSG_UPDATE_AVATAR_SUCCESS,
															ptvResponse)
													.sendToTarget();
										else
											mRefreshHandler
													.sendEmptyMessage(MSG_UPDATE_AVATAR_SUCCESS);
									}

									// A failed request goes to the same failure message as a
									// rejected response.
									@Override
									public void onFailed(int result) {
										Log.d("sessionnull",
												"update profile photo failed. ");
										mRefreshHandler
												.sendEmptyMessage(MSG_UPDATE_AVATAR_FAIL);
									}
								});
					}
				} catch (Exception e) {
					mRefreshHandler.sendEmptyMessage(MSG_UPDATE_AVATAR_FAIL);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Built with the no-argument constructor during field setup, so it runs messages on the Looper
	 * of the thread that creates the fragment; the dialog and view updates from the upload
	 * callback are posted here.
	 */
	private Handler mRefreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_AVATAR_SUCCESS:
				if (pd != null)
					pd.dismiss();
				if(msg.obj!=null){
					QTResponse response=(QTResponse)msg.obj;
					// Points text and count from the QTResponse take the place of the plain
					// success toast.
					DialogUtil.imgtoast(mContext,response.getPoints_desc(),response.getPoints_count());
				}else{
					DialogUtil.toast(mContext, "更新头像成功");
				}
				
				if (mUpdateAvatar != null) {
					rcivHead.setImageBitmap(mUpdateAvatar);
					mUpdateAvatar = null;
				}
				// Broadcasts the CHANGEHEADPTOTO action so receivers elsewhere can reload the
				// avatar.
				Intent intent = new Intent();
				intent.setAction("com.dalnovex.goutong.action.CHANGEHEADPTOTO");
				mContext.sendBroadcast(intent);
				break;
			case MSG_UPDATE_AVATAR_FAIL:
				if (pd != null)
					pd.dismiss();
				DialogUtil.toast(mContext, "更新头像失败");
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llHead:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			} else {
				// A new popup is created each time and shown at the bottom of rl.
				mUpdateUserAvatar = new UpdateUserAvatar(mContext, this);
				mUpdateUserAvatar.showAtLocation(rl, Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.rcivHead:
			// 查看大图
			Intent intent = new Intent(mContext,
					MutilTouchImageActivity.class);
			startActivity(intent);
			break;
		case R.id.llNickName:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			} else {
				startUpdateNickName();

			}
			break;
		case R.id.llSex:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			} else {
				startChangeGender();
			}
			break;
		case R.id.llAddress:
			startChangeAddress();
			break;
		case R.id.logout_button:
			((BaseActivity)getActivity()).logout();
			break;
		case R.id.capture_pic_bt:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
				return;
			}
			try {
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The output file Uri is kept in mCaptureFileUri for the REQUEST_CODE_TAKE_PICTURE
				// result.
				mCaptureFileUri = Uri.fromFile(mStorageFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						mCaptureFileUri);
				startActivityForResult(takePictureIntent,
						REQUEST_CODE_TAKE_PICTURE);
				// The popup closes only after the activity starts; if the start throws, it stays
				// open.
				if (mUpdateUserAvatar != null) {
					if (mUpdateUserAvatar.isShowing())
						mUpdateUserAvatar.dismiss();
				}
			} catch (Exception e) {
			}
			break;
		case R.id.select_pic_bt:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
				return;
			}
			try {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(i, REQUEST_CODE_CHOOSE_LIB);
				if (mUpdateUserAvatar != null) {
					if (mUpdateUserAvatar.isShowing())
						mUpdateUserAvatar.dismiss();
				}
			} catch (Exception e) {
			}
			break;
		case R.id.close_update_avatar:
			if (mUpdateUserAvatar != null) {
				if (mUpdateUserAvatar.isShowing())
					mUpdateUserAvatar.dismiss();
			}
			break;
		case R.id.btn_topleft:
			// Leaves this fragment, then has MainActivity refresh its head photo so it matches any
			// avatar change.
			getActivity().getSupportFragmentManager().popBackStack();
			((MainActivity) getActivity()).refreshHeadPhoto();
			break;
		default:
			break;
		}

	}

	/**
	 * Inflates with no parent and sets up the loader, DAOs, profile and proxy that findView,
	 * setListener and onActivityResult use.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mThumbnails = new HashMap<String, SoftReference<Drawable>>();
		loader = ImageLoader.getInstance(mContext.getApplicationContext());

		mInflater = inflater;
		rl = (RelativeLayout) mInflater.inflate(R.layout.persional_info_activity,
				null);

		resources = getResources();

		profileDbAdapter = ProfileDbAdapter.getInstance(mContext);
		areaDbAdapter = AreaTableDao.getInstance(mContext);

		profileModel = AccountListCache.getInstance(getActivity().getApplicationContext())
				.getActiveProfile();
		mProfileProxy = new ProfileProxy(mContext);

		if (profileModel != null)
			mStorageFile = new File(Environment.getExternalStorageDirectory(),
					FileUtil.getImageName(profileModel.getMsisdn(),
							FileUtil.INDEX_SMALL));
		return rl;
	}

	/**
	 * Takes every Back press and closes the avatar popup if it is showing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mUpdateUserAvatar != null && mUpdateUserAvatar.isShowing()) {
				mUpdateUserAvatar.dismiss();
			}

			flag = true;
		}
		return flag;
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mUpdateUserAvatar != null) {
				if (mUpdateUserAvatar.isShowing()) {
					mUpdateUserAvatar.dismiss();
					flag = true;
				}
				
			}
			if (!flag) {
				if (getActivity() != null) {
					((MainActivity) getActivity()).refreshHeadPhoto();
				}
			}
			
		}
		return flag;
	}

	@Override
	protected void setListener() {
		llHead.setOnClickListener(this);
		llAddress.setOnClickListener(this);
		llSex.setOnClickListener(this);
		llNickName.setOnClickListener(this);
		llHead.setOnClickListener(this);

		logout_button.setOnClickListener(this);
		rcivHead.setOnClickListener(this);

		btn_topleft.setOnClickListener(this);
		rl.setOnClickListener(this);
	}
}
