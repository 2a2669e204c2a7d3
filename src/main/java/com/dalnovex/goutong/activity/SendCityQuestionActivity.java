package com.dalnovex.goutong.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.AddImageAdapter;
import com.dalnovex.goutong.adapter.NoOrgMenuAdapter;
import com.dalnovex.goutong.adapter.SendQuestionMenuAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.BasePopMenuAdapter;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.fragment.CityContactsPickerFragment;
import com.dalnovex.goutong.friend.FriendsPickerFragment;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.SendOrAnswerQtResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布城事问题页面: 问全城, 问好友 (FriendsPickerFragment 选好友后写回 selectedFriend 等字段),
 * 或问城市联系人 (CityContactsPickerFragment)
 */
public class SendCityQuestionActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/** log TAG */
	private static final String TAG = SendCityQuestionActivity.class
			.getSimpleName();

	/** 从相册选图片 */
	private static final int REQUEST_CODE_CHOOSE_LIB = 1;

	/** 菜单项位置, send_city_question_items 与 send_city_question_no_org_items 前两项相同 */
	private static final int MENU_WEB = 0;
	/**
	 * Positions in the target menu that onTargetSelected switches on.
	 */
	private static final int MENU_FRIEND = 1;
	private static final int MENU_ORG = 2;

	/** 提问范围: 全城 */
	private static final String SCOPE_CITY = "0";
	/** 提问范围: 好友 */
	private static final String SCOPE_FRIEND = "1";

	/** 图片解码后的最大边长 */
	private static final int MAX_PICTURE_SIZE = 800;

	/** 选中好友的手机号, 逗号分隔 (FriendsPickerFragment 写入) */
	public String selectedFriend;
	/** 选中好友的昵称, 逗号分隔 */
	public String selectedNameStr;
	/** 选中好友的个数 */
	public int selectedFriendCount;

	/** 界面 */
	ViewGroup main;
	/** 输入问题的输入框 */
	private EditText etQuestion;
	/** 提问对象面板, 点击弹出菜单 */
	private LinearLayout selected_friend_panel;
	/** 提问对象 */
	private TextView selected_friend;
	/** 已选图片 */
	private GridView glPictures;
	/** 发布按钮 */
	private Button btn_send_city_question;

	/** 提问对象菜单 */
	private PopupWindow mMenuWindow;
	/**
	 * Picked in initViews from mHasOrg, and its MENU_WEB label is the default target text.
	 */
	private BasePopMenuAdapter mMenuAdapter;

	/** 当前提问范围 */
	private String mScope = SCOPE_CITY;

	/** 图片列表, 最后一项为添加按钮 "bt_add_img"; 与 mBitmapList 按位置对应 */
	private ArrayList<String> mImageList = new ArrayList<String>();
	/**
	 * mBitmapList[i] belongs to mImageList[i]. The add button's slot holds null, which getImageStr
	 * skips.
	 */
	private ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();
	private AddImageAdapter mImageAdapter;

	/** 本城是否有城市联系人 */
	private boolean mHasOrg;

	/** 用户 ID */
	private String mUserId;
	/** 城市编码 */
	private String mCityCode;

	/** gson */
	private Gson gson = new Gson();

	/** 初始化控件 */
	private void initViews() {
		setTitle("问城事");
		btn_topleft.setOnClickListener(this);
		btn_topleft.setText(""); // 左上角返回
		btn_topleft.setBackgroundResource(R.drawable.btn_back);

		etQuestion = (EditText) findViewById(R.id.etQuestion);
		selected_friend_panel = (LinearLayout) findViewById(R.id.selected_friend_panel);
		selected_friend = (TextView) findViewById(R.id.selected_friend);
		glPictures = (GridView) findViewById(R.id.glPictures);
		btn_send_city_question = (Button) findViewById(R.id.btn_send_city_question);

		selected_friend_panel.setOnClickListener(this);
		btn_send_city_question.setOnClickListener(this);

		// The menu with MENU_ORG is used only when the city has city contacts.
		if (mHasOrg) {
			mMenuAdapter = new SendQuestionMenuAdapter(this);
		} else {
			mMenuAdapter = new NoOrgMenuAdapter(this);
		}
		// The default target is the whole city, matching the initial SCOPE_CITY.
		selected_friend.setText((String) mMenuAdapter.getItem(MENU_WEB));

		// The add button placeholder stays last. onActivityResult inserts before it, and
		// onItemClick recognises it by this name.
		mImageList.add("bt_add_img");
		mBitmapList.add(null);
		mImageAdapter = new AddImageAdapter(this, mImageList, mBitmapList);
		mImageAdapter.setShowClose(true);
		glPictures.setAdapter(mImageAdapter);
		glPictures.setOnItemClickListener(this);
	}

	/** 本地是否存有本城的城市联系人 */
	private void queryHasOrg() {
		CityContactDbAdapter.getInstance(this).queryCityContactByCityCode(
				mCityCode, new DatabaseCallback.CursorQueryerCallBack() {

					@Override
					public void onQueryComplete(Cursor cursor) {
						// A null cursor leaves mHasOrg false.
						if (cursor != null) {
							mHasOrg = cursor.getCount() > 0;
							cursor.close();
						}
					}
				});
	}

	/** 弹出提问对象菜单 */
	private void showTargetMenu() {
		// Built on the first open. Later opens reuse the same window and adapter.
		if (mMenuWindow == null) {
			View view = localinflater.inflate(R.layout.pop_menu_layout, null);
			ListView menuList = (ListView) view.findViewById(R.id.menulistView);
			menuList.setAdapter(mMenuAdapter);
			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mMenuWindow.dismiss();
					onTargetSelected(position);
				}
			});
			mMenuWindow = new PopupWindow(view, getResources()
					.getDimensionPixelSize(R.dimen.popmenu_width),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置背景后点击外部可关闭
			mMenuWindow.setBackgroundDrawable(new ColorDrawable(0));
			mMenuWindow.setFocusable(true);
			mMenuWindow.setOutsideTouchable(true);
		}
		mMenuWindow.showAsDropDown(selected_friend_panel, getResources()
				.getDimensionPixelSize(R.dimen.popmenu_xoffset), getResources()
				.getDimensionPixelSize(R.dimen.popmenu_yoffset));
	}

	/** 选中提问对象 */
	private void onTargetSelected(int position) {
		// Choosing the whole city clears an earlier friend choice so FRIENDS is not sent. Picking
		// friends changes mScope only when the picker calls refreshFriendList.
		switch (position) {
		case MENU_WEB:
			mScope = SCOPE_CITY;
			selectedFriend = null;
			selectedNameStr = null;
			selectedFriendCount = 0;
			selected_friend.setText((String) mMenuAdapter.getItem(MENU_WEB));
			break;
		case MENU_FRIEND:
			// 选好后 FriendsPickerFragment 调用 refreshFriendList
			showFragment(new FriendsPickerFragment(), "friendspickerfragment");
			break;
		case MENU_ORG:
			// The scope is not changed here.
			showFragment(new CityContactsPickerFragment(), "citycontactspickerfragment");
			break;
		default:
			break;
		}
	}

	/**
	 * Pushes the picker over this screen on the back stack, so Back returns here. Committing after
	 * state is saved does not throw, but the change may be lost on restore.
	 */
	private void showFragment(Fragment fragment, String name) {
		UIUtil.hideSoftInput(this, etQuestion);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.addToBackStack(name);
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/** 显示选中的好友 */
	public void refreshFriendList() {
		// Called after the picker has set the three selected fields. For example, names "A,B" and
		// count 2 show "A,B(2)".
		mScope = SCOPE_FRIEND;
		selected_friend.setText(selectedNameStr + "(" + selectedFriendCount + ")");
	}

	/** 解码选中的图片, 边长不超过 MAX_PICTURE_SIZE */
	private Bitmap decodePicture(Uri uri) throws Exception {
		// The first pass reads only the size. The stream is opened again because that pass has
		// consumed it.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// The sample size doubles until both sides fit. For 3000x2000: 1 gives 3000, 2 gives 1500,
		// 4 gives 750x500, so the size is 4.
		int sampleSize = 1;
		while (options.outWidth / sampleSize > MAX_PICTURE_SIZE
				|| options.outHeight / sampleSize > MAX_PICTURE_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/** 已选图片转为 JPEG Base64, 逗号分隔 */
	private String getImageStr() {
		// Each picture becomes a JPEG at quality 75, then Base64. The Base64 alphabet has no
		// comma, so the comma split is unambiguous. Returns an empty string when no picture is
		// chosen.
		StringBuilder imageStr = new StringBuilder();
		for (Bitmap bitmap : mBitmapList) {
			if (bitmap == null) {
				continue;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			if (imageStr.length() > 0) {
				imageStr.append(",");
			}
			imageStr.append(Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT));
		}
		return imageStr.toString();
	}

	/** 提交问题 */
	private void sendQuestion() {
		// FRIENDS is sent only for friend scope, and IMAGE_STR is left out when there are no
		// pictures. Location fields are empty strings when unknown.
		Map<String, String> qtBody = new HashMap<String, String>();
		AppContext appContext = (AppContext) getApplicationContext();

		qtBody.put("USER_ID", mUserId);
		qtBody.put("CITY_CODE", mCityCode);
		qtBody.put("CONTENT", etQuestion.getText().toString().trim());
		qtBody.put("QUESTION_SCOPE", mScope);
		if (SCOPE_FRIEND.equals(mScope)) {
			qtBody.put("FRIENDS", selectedFriend);
		}
		String imageStr = getImageStr();
		if (!imageStr.isEmpty()) {
			qtBody.put("IMAGE_STR", imageStr);
		}
		// 定位结果, 未定位时为空
		qtBody.put("ADDRESS", appContext.address == null ? "" : appContext.address);
		qtBody.put("X", appContext.Longitude == null ? "" : String.valueOf(appContext.Longitude));
		qtBody.put("Y", appContext.Latitude == null ? "" : String.valueOf(appContext.Latitude));

		// Success means head rtnCode "000000". A ptv in the body adds a points toast, then
		// RESULT_OK is set and the screen closes. Otherwise rtnMsg is shown. A parse failure shows
		// a data error and the screen stays open.
		RemotePostService postService = new RemotePostService(this,
				new RemotePostService.IPostTask() {

					@Override
					public void callBack(String headData, String bodyData) {
						LogUtil.log(TAG, bodyData);
						try {
							JSONObject jsonObj = new JSONObject(headData);
							String code = jsonObj.getString("rtnCode");
							String msg = jsonObj.getString("rtnMsg");
							if ("000000".equals(code)) {
								SendOrAnswerQtResponse sendQtRespnse = gson
										.fromJson(bodyData,
												SendOrAnswerQtResponse.class);
								if (sendQtRespnse != null && sendQtRespnse.ptv != null) {
									DialogUtil.imgtoast(
											SendCityQuestionActivity.this,
											"提问成功",
											sendQtRespnse.ptv.points_count);
								} else {
									DialogUtil.toast(SendCityQuestionActivity.this, "提问成功");
								}
								setResult(RESULT_OK);
								finish();
							} else {
								DialogUtil.toast(SendCityQuestionActivity.this, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							DialogUtil.toast(SendCityQuestionActivity.this, "数据错误");
						}
					}
				});

		postService.execute(GTServerConfig.getDrawUrl(),
				"CW0235", "{}", gson.toJson(qtBody));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		main = (ViewGroup) localinflater.inflate(
				R.layout.send_city_question_activity, null);

		llMainContainer.addView(main);

		// Without an active profile, mUserId and mCityCode stay null.
		ProfileModel profileModel = AccountListCache.getInstance(
				getApplicationContext()).getActiveProfile();
		if (profileModel != null) {
			mUserId = profileModel.getSysUserId();
			mCityCode = profileModel.getCountry();
		}
		// Started before initViews, which reads mHasOrg to pick the menu.
		queryHasOrg();
		initViews();
	}

	/**
	 * 处理相册图片的回调事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks or results without a URI are ignored.
		if (requestCode == REQUEST_CODE_CHOOSE_LIB && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			try {
				Uri fileUri = data.getData();
				Bitmap bitmap = decodePicture(fileUri);
				// A picture that does not decode is dropped without a message.
				if (bitmap != null) {
					// 插在添加按钮之前
					int index = mImageList.size() - 1;
					mImageList.add(index, fileUri.toString());
					mBitmapList.add(index, bitmap);
					mImageAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.toast(this, "图片读取失败");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 只有添加按钮可点击, 打开相册
		if ("bt_add_img".equalsIgnoreCase(mImageList.get(position))) {
			// If no app can pick an image, the exception is caught and nothing happens.
			try {
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				galleryIntent.setType("image/*"); // 图片文件类型
				startActivityForResult(galleryIntent, REQUEST_CODE_CHOOSE_LIB);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:// 顶部back
			finish();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.selected_friend_panel:
			UIUtil.hideSoftInput(this, etQuestion);
			showTargetMenu();
			break;
		case R.id.btn_send_city_question:
			// The network is checked before the text. Text is trimmed, so spaces only count as
			// empty.
			if (!((AppContext) getApplicationContext()).getNetworkAvailable()) {
				DialogUtil.toast(this, "网络未连接，请稍后再试");
				return;
			}
			UIUtil.hideSoftInput(this, etQuestion);
			if (TextUtils.isEmpty(etQuestion.getText().toString().trim())) {
				DialogUtil.toast(this, "请填写问题");
			} else {
				sendQuestion(); // 发起提问
			}
			break;
		default:
			break;
		}
	}
}
