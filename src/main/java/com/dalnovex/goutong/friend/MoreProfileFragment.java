/*
 * Shows one friend's "more" screen in two modes: the friend's name with a delete button, and an
 * editable remark name with a save button. Clicks flip changeNameOperation and call setDataSource
 * to redraw. The action button either validates the name and sends a nickname change, or asks for
 * confirmation and sends a delete, through FriendProxy with the active account's msisdn. Proxy
 * callbacks post message codes to mFriendListItemHandler, which dismisses the shared progress
 * dialog, updates FriendsDbAdapter, shows a toast and then redraws or leaves the screen.
 * friendModel must be set, by the one-argument constructor or restored from the arguments in
 * onCreate, before the views are filled.
 */
package com.dalnovex.goutong.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.xmpp.XmppProxy;

public class MoreProfileFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * One progress dialog, created lazily and reused by deleteFriend and changeNickname; each
	 * result case in the handler dismisses it only if it exists.
	 */
	private ProgressDialog pd;
	// xml layout
	private LinearLayout ll, nicknamepanel;
	private TextView tvName;
	private EditText etNickName;
	private Button SendOrAddButton;

	public TextView tvTitle;
	public NumButton btn_topleft, btn_topright;

	private FriendModel friendModel;

	private ContactsOperation mContactsOperation;
	private FriendsDbAdapter mFriendsDbAdapter;
	private LayoutInflater mInflater;
	/**
	 * False shows the name with a delete button and true shows the edit field with a save button.
	 * onClick and the nickname-success case change it, and setDataSource reads it.
	 */
	public boolean changeNameOperation = false;

	private LinearLayout mUploadingLayout;

	/**
	 * These are the what codes posted to mFriendListItemHandler; each request has a success code
	 * and a fail code.
	 */
	public static final int MSG_GET_CONTACT_INFO_SUCCESS = 1;
	public static final int MSG_GET_CONTACT_INFO_FAIL = 2;
	public static final int MSG_UPDATE_CONTACT_AVATAR = 3;

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	public static final int MSG_SEND_VERIFY_SUCCESS = 4;
	public static final int MSG_SEND_VERIFY_FAIL = 5;
	public static final int MSG_DELETE_FRIEND_SUCCESS = 6;
	public static final int MSG_DELETE_FRIEND_FAIL = 7;
	public static final int MSG_CHANGE_NICKNAME_SUCCESS = 8;
	public static final int MSG_CHANGE_NICKNAME_FAIL = 9;

	public MoreProfileFragment() {
	}

	public MoreProfileFragment(FriendModel friendModel) {
		this.friendModel = friendModel;
		// Also in the arguments, which the system keeps when it recreates the fragment.
		Bundle args = new Bundle();
		args.putSerializable("friendModel", friendModel);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreated has only its arguments.
		if (friendModel == null && getArguments() != null) {
			friendModel = (FriendModel) getArguments().getSerializable("friendModel");
		}
	}

	FriendProxy mFriendProxy;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Built here, so deleteFriend and changeNickname create their own FriendProxy only when
		// this one is null.
		mFriendProxy = new FriendProxy(getActivity());
		mFriendsDbAdapter = FriendsDbAdapter.getInstance(getActivity());
		mContactsOperation = new ContactsOperation(getActivity()
				.getApplicationContext());
		mInflater = inflater;

		// The root is kept in ll because findView looks up every child view through it.
		ll = (LinearLayout) inflater.inflate(R.layout.more_profile_fragment,
				container, false);

		return ll;
	}

	@Override
	protected void findView() {
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);

		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);

		tvName = (TextView) ll.findViewById(R.id.fp_name);
		nicknamepanel = (LinearLayout) ll
				.findViewById(R.id.display_nickname_panel);
		nicknamepanel.setOnClickListener(this);
		etNickName = (EditText) ll.findViewById(R.id.etNickName);

		mUploadingLayout = (LinearLayout) ll
				.findViewById(R.id.uploading_contacts_layout);
		SendOrAddButton = (Button) ll.findViewById(R.id.send_or_add);

		// Fills the views right away, so friendModel must already be non-null here.
		setDataSource();
	}

	@Override
	protected void setListener() {
		SendOrAddButton.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
		btn_topright.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_or_add:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");
				return;
			}

			// In edit mode the button saves. A name of 0 characters or more than 16 gets a toast
			// and nothing is sent, so a 16-character name passes and a 17-character one does not.
			if (changeNameOperation) {
				String nickName = etNickName.getText().toString();

				if (nickName.length() == 0) {
					DialogUtil.toast(getActivity(), "备注名不能为空");
				} else if (nickName.length() > 16) {
					DialogUtil.toast(getActivity(), "备注名最大不能超过16字");
				} else {
					this.changeNickname(nickName);
				}
			} else {
				// In view mode the button deletes, but only after the confirmation dialog in
				// deleteFriend.
				deleteFriend();
			}

			// Runs in both modes, even when validation rejected the name.
			dismissSoftKeyboard(getActivity());

			break;

		case R.id.display_nickname_panel:
			changeNameOperation = true;
			setDataSource();
			break;

		// In edit mode Back only leaves edit mode, and setDataSource refills the field from
		// friendModel, dropping unsaved text. In view mode it pops this fragment.
		case R.id.btn_topleft:
			if (changeNameOperation) {
				changeNameOperation = false;
				setDataSource();
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}

			break;

		default:
			break;
		}
	}

	public void setDataSource() {
		// Both views get the stored name, so entering or leaving edit mode starts from friendModel
		// rather than from earlier input.
		tvName.setText(friendModel.getNickName());
		etNickName.setText(friendModel.getNickName());

		if (changeNameOperation) {
			nicknamepanel.setVisibility(View.GONE);
			etNickName.setVisibility(View.VISIBLE);
			SendOrAddButton.setText("保存");
			tvTitle.setText("备注");
		} else {
			etNickName.setVisibility(View.GONE);
			nicknamepanel.setVisibility(View.VISIBLE);
			SendOrAddButton.setText("删除好友");
			tvTitle.setText("更多");

		}
	}

	/**
	 * Uses the no-argument Handler constructor, so it is bound to the Looper of the thread that
	 * constructs the fragment. Proxy callbacks only post codes here, and every view change happens
	 * in handleMessage.
	 */
	private android.os.Handler mFriendListItemHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_CONTACT_INFO_SUCCESS:
				setDataSource();
				mUploadingLayout.setVisibility(View.GONE);
				break;
			case MSG_GET_CONTACT_INFO_FAIL:
				mUploadingLayout.setVisibility(View.GONE);
				DialogUtil.toast(getActivity(), "获取用户信息失败，请稍后再试");
				break;

			case MSG_SEND_VERIFY_SUCCESS:

				if (pd != null) {
					pd.dismiss();
					DialogUtil.toast(getActivity(), "请求已发送");
					setDataSource();
				}

				break;

			case MSG_SEND_VERIFY_FAIL:

				if (pd != null) {
					pd.dismiss();
					getActivity().getSupportFragmentManager().popBackStack();
					DialogUtil.toast(getActivity(), "请求发送失败");
				}

				break;

			case MSG_DELETE_FRIEND_SUCCESS:
				// The local row is removed by system user id before leaving, so lists built from
				// the database no longer include this friend.
				mFriendsDbAdapter
						.deleteFriendBySystemUid(friendModel.getSysUserId());

				if (pd != null) {
					pd.dismiss();
				}
				DialogUtil.toast(getActivity(), "删除好友成功！");
				// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry with id 0 is
				// popped together with every entry above it.
				getActivity().getSupportFragmentManager().popBackStack(0, 1);

				break;

			case MSG_DELETE_FRIEND_FAIL:
				if (pd != null) {
					pd.dismiss();
				}
				DialogUtil.toast(getActivity(), "删除好友失败！");
				break;

			case MSG_CHANGE_NICKNAME_SUCCESS: {
				// friendModel already holds the new name, set in changeNickname's onSuccess, so
				// this write stores it locally.
				FriendsDbAdapter.getInstance(getActivity()).updateFriend(
						friendModel);

				if (pd != null) {
					pd.dismiss();
				}
				DialogUtil.toast(getActivity(), "修改好友昵称成功！");

				// Edit mode ends only on success; on failure the field keeps the typed name so the
				// user can try again.
				changeNameOperation = false;
				setDataSource();
				break;
			}
			case MSG_CHANGE_NICKNAME_FAIL:
				if (pd != null) {
					pd.dismiss();
				}
				DialogUtil.toast(getActivity(), "修改好友昵称失败！");
				break;
			}
		}

	};

	private FriendProxy.FriendProxyResponseCallback mCallback = new FriendProxy.FriendProxyResponseCallback() {

		@Override
		public void onSuccess() {
			mFriendListItemHandler.sendEmptyMessage(MSG_SEND_VERIFY_SUCCESS);
		}

		@Override
		public void onError(int error) {
			mFriendListItemHandler.sendEmptyMessage(MSG_SEND_VERIFY_FAIL);
		}
	};

	private FriendProxy.FriendProxyResponseCallback mUpdateCallback = new FriendProxy.FriendProxyResponseCallback() {

		@Override
		public void onSuccess() {
			friendModel.setFriendStatus(AgentElements.FriendStatus.ADDED);
			FriendsDbAdapter.getInstance(getActivity()).updateFriend(
					friendModel);
			mFriendListItemHandler.sendEmptyMessage(MSG_SEND_VERIFY_SUCCESS);

			XmppProxy.getInstance(getActivity()).addUser("update", "update",
					"update");
		}

		@Override
		public void onError(int error) {
			mFriendListItemHandler.sendEmptyMessage(MSG_SEND_VERIFY_FAIL);
		}
	};

	public void deleteFriend() {
		// Nothing is sent until the user confirms. The negative button only cancels the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_HOLO_DARK).setTitle(null)
				.setMessage("是否删除此好友？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pd == null) {
							pd = new ProgressDialog(mContext);
							pd.setCanceledOnTouchOutside(false);
							pd.setCancelable(false);
						}

						// Dismissing before show lets the single shared dialog be reused. The
						// custom layout is set after show because the dialog builds its own
						// content when it is first shown, which would replace a layout set
						// earlier.
						pd.dismiss();
						pd.show();
						pd.setContentView(R.layout.progress);

						ProfileModel profile = AccountListCache.getInstance(
								getActivity()).getActiveProfile();
						// With no active profile or an empty msisdn, no request is sent. The
						// progress dialog is then dismissed again.
						if (profile == null || profile.getMsisdn().isEmpty()) {
							pd.dismiss();
						}
						if (profile != null) {
							String userId = profile.getMsisdn();

							if (!userId.isEmpty()) {

								if (mFriendProxy == null) {
									mFriendProxy = new FriendProxy(mContext);
								}

								// Sends the active account's msisdn with the friend's msisdn. The
								// result comes back only as a message code, so no view is touched
								// from this callback.
								mFriendProxy.deleteSingleFriend(userId,
										friendModel.getMsisdn(),
										new FriendProxy.FriendProxyResponseCallback() {

											@Override
											public void onSuccess() {

												mFriendListItemHandler
														.sendEmptyMessage(MSG_DELETE_FRIEND_SUCCESS);
											}

											@Override
											public void onError(int error) {
												mFriendListItemHandler
														.sendEmptyMessage(MSG_DELETE_FRIEND_FAIL);
											}
										});
							}
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();

		alertDialog.show();
	}

	/**
	 * Shows the progress dialog at once, then sends the change only if an active profile with a
	 * non-empty msisdn exists; otherwise the dialog is dismissed again and nothing is sent.
	 */
	public void changeNickname(final String nameStr) {
		if (pd == null) {
			pd = new ProgressDialog(mContext);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}

		pd.dismiss();
		pd.show();
		pd.setContentView(R.layout.progress);

		ProfileModel profile = AccountListCache.getInstance(getActivity())
				.getActiveProfile();
		if (profile == null || profile.getMsisdn().isEmpty()) {
			pd.dismiss();
		}
		if (profile != null) {
			String userId = profile.getMsisdn();

			if (!userId.isEmpty()) {

				if (mFriendProxy == null) {
					mFriendProxy = new FriendProxy(mContext);
				}

				mFriendProxy.changeFriendNickname(userId,
						friendModel.getMsisdn(), nameStr,
						new FriendProxy.FriendProxyResponseCallback() {

							@Override
							public void onSuccess() {
								// The model is changed only on success, so a failed request leaves
								// the stored name as it was.
								friendModel.setNickName(nameStr);

								mFriendListItemHandler
										.sendEmptyMessage(MSG_CHANGE_NICKNAME_SUCCESS);

							}

							@Override
							public void onError(int error) {
								mFriendListItemHandler
										.sendEmptyMessage(MSG_CHANGE_NICKNAME_FAIL);
							}
						});
			}
		}
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param mActivity
	 */
	protected void dismissSoftKeyboard(Activity mActivity) {
		// If no view has focus, getCurrentFocus returns null; the resulting exception is caught
		// and its stack trace printed.
		try {
			InputMethodManager mInputManager = (InputMethodManager) getActivity()
					.getSystemService(getActivity().INPUT_METHOD_SERVICE);

			mInputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 返回键监听
	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Only hides the keyboard on Back. It returns false for every key, Back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissSoftKeyboard(getActivity());
		}
		return false;
	};

}
