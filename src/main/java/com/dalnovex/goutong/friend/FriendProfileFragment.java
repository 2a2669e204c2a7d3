/*
 * Shows another user's profile for a phone number and a friend status, and offers the one action
 * that status allows. findView depends on ll and loader from onCreateView, so it must run after
 * it. It looks the user up in the local friends table and, when the user is not there, asks the
 * server through FriendProxy. FriendProxy callbacks only post messages to mHandler, which sets
 * mFriend and calls setDataSource on the handler's thread. acceptFriend's callback sets mStatus
 * before posting. setDataSource maps mFriend and mStatus to the views, and onClick routes the main
 * button by mStatus to chat, accept or add, checking the network first for the two server calls.
 */
package com.dalnovex.goutong.friend;

import com.dalnovex.goutong.utils.GTServerConfig;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.ChatActivity;
import com.dalnovex.goutong.activity.MutilTouchImageActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.dao.AreaTableDao;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.fragment.ChangeFriendNameFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;

/**
 * Another user's profile on the layout of SelfProfileFragment. The user is read from the local
 * friends table, or for someone not stored there from the server (CW0111). A friend (ADDED) can
 * be messaged, renamed or opened in the "more" page; someone who invited us can be accepted
 * (CW0304); anyone else can be sent a friend request (CW0301).
 */
public class FriendProfileFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Values of Message.what posted to mHandler from the FriendProxy callbacks; each one selects a
	 * branch in handleMessage.
	 */
	public static final int MSG_GET_CONTACT_INFO_SUCCESS = 1;
	public static final int MSG_GET_CONTACT_INFO_FAIL = 2;
	/**
	 * MSG_SEND_VERIFY_FAIL is posted for a failed accept as well as a failed request, so both end
	 * with the same toast.
	 */
	public static final int MSG_SEND_VERIFY_SUCCESS = 4;
	public static final int MSG_SEND_VERIFY_FAIL = 5;
	public static final int MSG_ACCEPT_SUCCESS = 6;

	/** Friends' jids and system user ids are the number plus this domain. */
	private static final String JID_DOMAIN = "@" + GTServerConfig.getXmppAddress();

	/**
	 * The other user's phone number. Joined with JID_DOMAIN, it is the key for the friends table.
	 * It is also the head photo key, the dialed number and the target of the add and accept calls.
	 */
	private String mMsisdn;
	/**
	 * Only ADDED and INVITED are tested by name; any other value, null included, is handled as a
	 * stranger who can be sent a request.
	 */
	private AgentElements.FriendStatus mStatus;
	/**
	 * Null until the user is found locally or the server answers. Rename and more are hidden while
	 * it is null, and sendMessage and acceptFriend return without acting.
	 */
	private FriendModel mFriend;

	/**
	 * Root of the inflated layout; every view in findView is looked up through it.
	 */
	private LinearLayout ll;
	public TextView tvTitle;
	public NumButton btn_topleft;
	private RoundCornerImageView ivHead;
	private TextView tvName;
	private LinearLayout fp_nickname_panel;
	private TextView fp_nickname;
	private TextView fp_change_nickname;
	private TextView tvgtId;
	private LinearLayout llPhoneNumPanel;
	private TextView tvphoneNum;
	private TextView tvgender;
	private TextView tvdistics;
	private Button SendOrAddButton;
	private View mMoreIcon;

	/**
	 * Both are created in onCreateView and used from findView and the click handlers.
	 */
	private ImageLoader loader;
	private FriendProxy mFriendProxy;
	/**
	 * Created on the first showProgress and reused, so one dialog serves both add and accept.
	 */
	private ProgressDialog pd;

	/**
	 * The no-argument form the system uses to recreate a fragment; onCreate then reads the state
	 * from the arguments.
	 */
	public FriendProfileFragment() {
	}

	public FriendProfileFragment(String msisdn, AgentElements.FriendStatus status) {
		mMsisdn = msisdn;
		mStatus = status;
		// Also in the arguments, which the system keeps when it recreates the fragment.
		Bundle args = new Bundle();
		args.putString("msisdn", msisdn);
		args.putSerializable("status", status);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreated has only its arguments.
		if (mMsisdn == null && getArguments() != null) {
			mMsisdn = getArguments().getString("msisdn");
			mStatus = (AgentElements.FriendStatus) getArguments().getSerializable("status");
		}
	}

	/**
	 * Server callbacks come here; a message that arrives after the fragment left its activity is
	 * dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// The server's profile fills the still-null mFriend and the views are refilled; no
			// progress dialog is open on this path.
			case MSG_GET_CONTACT_INFO_SUCCESS:
				mFriend = (FriendModel) msg.obj;
				setDataSource();
				break;
			// The screen keeps showing only the number-based parts and the status action.
			case MSG_GET_CONTACT_INFO_FAIL:
				DialogUtil.toast(getActivity(), "获取用户信息失败，请稍后再试");
				break;
			case MSG_SEND_VERIFY_SUCCESS:
				dismissProgress();
				DialogUtil.toast(getActivity(), "请求已发送");
				break;
			case MSG_SEND_VERIFY_FAIL:
				dismissProgress();
				DialogUtil.toast(getActivity(), "请求发送失败");
				break;
			// acceptFriend's callback has already set mStatus to ADDED. Refilling therefore
			// switches the button to send message and shows the number, rename and more entries.
			case MSG_ACCEPT_SUCCESS:
				dismissProgress();
				setDataSource();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// findView uses loader and mFriendProxy, so they are set before the layout is returned.
		loader = ImageLoader.getInstance(getActivity().getApplicationContext());
		mFriendProxy = new FriendProxy(getActivity());
		// false leaves attaching the view to the container to the fragment manager.
		ll = (LinearLayout) inflater.inflate(R.layout.friend_profile_fragment, container, false);
		return ll;
	}

	@Override
	protected void findView() {
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("详细资料");
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);

		ivHead = (RoundCornerImageView) ll.findViewById(R.id.fp_head);
		tvName = (TextView) ll.findViewById(R.id.fp_name);
		fp_nickname_panel = (LinearLayout) ll.findViewById(R.id.fp_nickname_panel);
		fp_nickname = (TextView) ll.findViewById(R.id.fp_nickname);
		fp_change_nickname = (TextView) ll.findViewById(R.id.fp_change_nickname);
		tvgtId = (TextView) ll.findViewById(R.id.fp_Id);
		llPhoneNumPanel = (LinearLayout) ll.findViewById(R.id.fp_number_panel);
		tvphoneNum = (TextView) ll.findViewById(R.id.fp_number);
		tvgender = (TextView) ll.findViewById(R.id.fp_gender);
		tvdistics = (TextView) ll.findViewById(R.id.fp_distics);
		SendOrAddButton = (Button) ll.findViewById(R.id.send_or_add);
		mMoreIcon = ll.findViewById(R.id.more_icon);

		// The photo URL needs only the number, so the image does not wait for the profile lookup
		// below.
		loader.displayImage(ImageUtil.getHeadPhotoImgUrl(getActivity(), mMsisdn), ivHead,
				R.drawable.default_head);

		// Rows are keyed by jid, so the number is joined with JID_DOMAIN: for "12345" the key is
		// "12345@" followed by the XMPP address.
		mFriend = FriendsDbAdapter.getInstance(getActivity()).getFriendByJid(mMsisdn + JID_DOMAIN);
		// The server call answers later. setDataSource below first fills only the parts that need
		// no profile, and runs again from mHandler when the profile arrives.
		if (mFriend == null) {
			loadFromServer();
		}
		setDataSource();
	}

	@Override
	protected void setListener() {
		// Every clickable view goes to onClick, which tells them apart by id; views set to GONE
		// stay wired but cannot be tapped.
		btn_topleft.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		llPhoneNumPanel.setOnClickListener(this);
		fp_change_nickname.setOnClickListener(this);
		mMoreIcon.setOnClickListener(this);
		SendOrAddButton.setOnClickListener(this);
	}

	/**
	 * Fills the views from mFriend (if known yet) and shows the actions that fit mStatus.
	 */
	private void setDataSource() {
		// Read on each call, so the ADDED status set by an accept shows on the next refill.
		boolean isFriend = mStatus == AgentElements.FriendStatus.ADDED;

		if (mFriend != null) {
			tvName.setText(mFriend.getNickName());
			tvgtId.setText(mFriend.getCommunicationId());
			// Any value other than FEMALE, null included, is shown as male.
			tvgender.setText(mFriend.getGender() == AgentElements.Gender.FEMALE ? "女" : "男");
			tvdistics.setText(getDistrictName(mFriend.getCountry()));
			// The name we gave this user; it is shown only for a friend and only when not empty.
			String ownNickName = mFriend.getFriendName();
			if (isFriend && !TextUtils.isEmpty(ownNickName)) {
				fp_nickname.setText(ownNickName);
				fp_nickname_panel.setVisibility(View.VISIBLE);
			} else {
				fp_nickname_panel.setVisibility(View.GONE);
			}
		} else {
			fp_nickname_panel.setVisibility(View.GONE);
		}

		// Only friends see the number and the rename and more entries.
		tvphoneNum.setText(mMsisdn);
		llPhoneNumPanel.setVisibility(isFriend ? View.VISIBLE : View.GONE);
		// Rename and more also need mFriend, so a friend whose profile is still loading does not
		// get them yet.
		fp_change_nickname.setVisibility(isFriend && mFriend != null ? View.VISIBLE : View.GONE);
		mMoreIcon.setVisibility(isFriend && mFriend != null ? View.VISIBLE : View.GONE);

		// The label follows the same tests on mStatus that onClick uses to choose the action.
		if (isFriend) {
			SendOrAddButton.setText("发送消息");
		} else if (mStatus == AgentElements.FriendStatus.INVITED) {
			SendOrAddButton.setText("通过验证");
		} else {
			SendOrAddButton.setText("加为好友");
		}
		SendOrAddButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The country field holds either a numeric area code or a city name.
	 */
	private String getDistrictName(String country) {
		if (TextUtils.isEmpty(country)) {
			return "";
		}
		try {
			// A value that parses as an int is looked up as an area code: "123" returns the name
			// stored for code 123. A city name, or a number too large for an int, throws
			// NumberFormatException and is shown as it stands.
			return AreaTableDao.getInstance(mContext).querySingleAreaNameBycode(Integer.parseInt(country));
		} catch (NumberFormatException e) {
			return country;
		}
	}

	/**
	 * Public card of a user who is not in the friends table (CW0111).
	 */
	private void loadFromServer() {
		// Results go to mHandler instead of touching views here, so the views change on the
		// handler's thread whichever thread FriendProxy calls back on.
		mFriendProxy.registerFriendByMobile(mMsisdn, new FriendProxy.FriendResponseCallback() {
			@Override
			public void onAFriendReceived(FriendModel aFriend) {
				// A null friend counts as a failure, the same as an error code.
				if (aFriend == null) {
					mHandler.sendEmptyMessage(MSG_GET_CONTACT_INFO_FAIL);
				} else {
					mHandler.obtainMessage(MSG_GET_CONTACT_INFO_SUCCESS, aFriend).sendToTarget();
				}
			}

			@Override
			public void onError(int errorCode) {
				mHandler.sendEmptyMessage(MSG_GET_CONTACT_INFO_FAIL);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.fp_head: {
			Intent viewPhotoIntent = new Intent(mContext, MutilTouchImageActivity.class);
			viewPhotoIntent.putExtra("uid", mMsisdn);
			startActivity(viewPhotoIntent);
			break;
		}
		case R.id.fp_number_panel: {
			// ACTION_CALL starts the call without opening the dialer first, and it needs the
			// CALL_PHONE permission; the panel is shown only to friends.
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + mMsisdn));
			startActivity(intent);
			break;
		}
		case R.id.fp_change_nickname:
			// Reached only with mFriend set, since the entry is hidden while it is null.
			showFragment(new ChangeFriendNameFragment(mFriend), "ChangeFriendNameFragment");
			break;
		case R.id.more_icon:
			showFragment(new MoreProfileFragment(mFriend), "moreprofilefragment");
			break;
		case R.id.send_or_add:
			// Chat needs no network check. The request and the accept are refused with a toast
			// while AppContext reports no network.
			if (mStatus == AgentElements.FriendStatus.ADDED) {
				sendMessage();
			} else if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
				DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");
			} else if (mStatus == AgentElements.FriendStatus.INVITED) {
				acceptFriend();
			} else {
				addFriend();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the container's fragment and records the step under backStackName, so back returns
	 * here. commitAllowingStateLoss lets the commit run even after the activity saved its state,
	 * and that step is then lost if the activity is recreated.
	 */
	private void showFragment(BaseFragment fragment, String backStackName) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		trans.addToBackStack(backStackName);
		trans.replace(R.id.fragment_container, fragment);
		trans.commitAllowingStateLoss();
	}

	/**
	 * Opens ChatActivity with a one-item list as its FRIENDID extra; nothing happens until the
	 * profile is known.
	 */
	private void sendMessage() {
		if (mFriend == null) {
			return;
		}
		ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
		friends.add(mFriend);
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra(ChatActivity.FRIENDID, friends);
		startActivity(intent);
	}

	/**
	 * Friend request (CW0301): SUBASK "0" means not yet accepted; the remark is the verify
	 * message the other side sees.
	 */
	private void addFriend() {
		ProfileModel self = AccountListCache.getInstance(getActivity()).getActiveProfile();
		// With no active account there is no sender, so nothing is sent and no dialog opens.
		if (self == null) {
			return;
		}
		showProgress();
		String myName = self.getNickName();
		// After the two numbers come "0", the verify text built from our nickname, "答应" and our
		// nickname again; for the nickname "Li" the remark reads "我是Li".
		mFriendProxy.addFriend(self.getMsisdn(), mMsisdn, "0", "我是" + myName, "答应", myName,
				new FriendProxy.FriendProxyResponseCallback() {
					@Override
					public void onSuccess() {
						mHandler.sendEmptyMessage(MSG_SEND_VERIFY_SUCCESS);
					}

					@Override
					public void onError(int errorCode) {
						mHandler.sendEmptyMessage(MSG_SEND_VERIFY_FAIL);
					}
				});
	}

	/**
	 * Accepts the request of a user who invited us (CW0304), then stores them as a friend and
	 * tells the XMPP service to reload, as FriendsListFragment does.
	 */
	private void acceptFriend() {
		ProfileModel self = AccountListCache.getInstance(getActivity()).getActiveProfile();
		// Both our account and the other user's profile are needed, since the stored friend row is
		// built from mFriend.
		if (self == null || mFriend == null) {
			return;
		}
		showProgress();
		// Kept in a final local, so the callback stores the profile it started with even if
		// mFriend is replaced in the meantime.
		final FriendModel friend = mFriend;
		// Sends "1" where addFriend sends "0", with our nickname and "答应".
		mFriendProxy.updateFriendStatus(self.getMsisdn(), mMsisdn, "1", self.getNickName(), "答应",
				new FriendProxy.FriendProxyResponseCallback() {
					@Override
					public void onSuccess() {
						// The row is stored and mStatus set before MSG_ACCEPT_SUCCESS is posted,
						// so the handler's refill already sees ADDED.
						friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
						FriendsDbAdapter.getInstance(mContext).updateFriend(friend);
						XmppProxy.getInstance(mContext).addUser("update", "update", "update");
						mStatus = AgentElements.FriendStatus.ADDED;
						mHandler.sendEmptyMessage(MSG_ACCEPT_SUCCESS);
					}

					@Override
					public void onError(int errorCode) {
						mHandler.sendEmptyMessage(MSG_SEND_VERIFY_FAIL);
					}
				});
	}

	private void showProgress() {
		if (pd == null) {
			pd = new ProgressDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}
		pd.show();
		// A Dialog builds its own content when it is first shown, so the custom layout is set
		// after show() to replace it.
		pd.setContentView(R.layout.progress);
	}

	private void dismissProgress() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}
}
