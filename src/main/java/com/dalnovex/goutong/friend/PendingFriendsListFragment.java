/*
 * Shows the pending friend requests in a list and sends every item action through one Handler. The
 * adapter is given mItemHandler, so messages from list rows, from the confirm dialog's OK button
 * and from sendCallBackMessage all reach handleMessage, which hides the waiting overlay and then
 * dispatches on msg.what. Accepting marks the stored friend ADDED and then notifies XMPP. Tapping
 * a row or sending code 1 opens FriendProfileFragment, and the add-contact button opens
 * PhoneBookListFragment; both are pushed on the back stack. findView and the overlay helpers read
 * views that inflateView stores, so inflateView must run first.
 */
package com.dalnovex.goutong.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.xmpp.XmppProxy;

public class PendingFriendsListFragment extends
		FriendsEntryListFragment<PendingFriendsListAdapter> implements
		View.OnClickListener {

	private final static String TAG = PendingFriendsListFragment.class
			.getSimpleName();

	public NumButton btn_topleft;
	public NumButton btn_topright;
	public TextView tvTitle;
	private Button mAddPhoneContact;
	private LinearLayout mUploadingLayout;
	private LinearLayout mNoContactLayout;
	private FriendModel mContextMenuModel = null;
	/**
	 * Built lazily on the first confirmation and reused after that; only its message and positive
	 * button change between uses.
	 */
	private AlertDialog mDialog;

	private static final int MSG_UPDATE_SUCCESS = 101;
	private static final int MSG_UPDATE_FAILURE = 102;
	/**
	 * Codes 103 and 104 show and hide the empty-contacts layout.
	 */
	public static final int MSG_NO_CONTACT = 103;
	public static final int MSG_HAVE_CONTACTS = 104;

	/**
	 * These negative codes are carried by the dialog's OK button, so they cannot clash with the
	 * positive codes used by list rows.
	 */
	private static final int MSG_ACCEPT_CONFIRMED = -1;
	private static final int MSG_BLOCK_CONFIRMED = -2;

	private View ll;
	/**
	 * A Handler made without a Looper binds to the thread that constructs the fragment. Every
	 * message first hides the waiting view, so the block and code 1 branches must show it again.
	 */
	private Handler mItemHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case MSG_UPDATE_SUCCESS:
				showToast(true, (Integer) msg.obj);
				break;
			case MSG_UPDATE_FAILURE:
				showToast(false, (Integer) msg.obj);
				break;
			case MSG_ACCEPT_CONFIRMED:
				acceptFriendRequest((String) msg.obj);
				break;
			// Code 0 takes the same path as a confirmed accept; obj must be the friend's system
			// uid as a String.
			case 0:
				acceptFriendRequest((String) msg.obj);
				break;

			case MSG_BLOCK_CONFIRMED:
				showWaitingView();
				blockFriendRequest((FriendModel) msg.obj);
				break;
			case MSG_HAVE_CONTACTS:
				hideNoContactView();
				break;
			case MSG_NO_CONTACT:
				showNoContactView();
				break;

			// For code 1, arg1 is the adapter position of the row whose action was pressed.
			case 1:
				showWaitingView();
				FriendModel fm = getAdapter().getFriendModel(msg.arg1);
				addFriendRequest(fm);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected PendingFriendsListAdapter createListAdapter() {
		// The adapter starts with null as its second argument, and the handler is attached before
		// any row can send a message. The unread update runs each time an adapter is created.
		PendingFriendsListAdapter adapter = new PendingFriendsListAdapter(
				getActivity(), null);
		adapter.setListItemHandler(mItemHandler);
		XmppProxy xp = XmppProxy.getInstance(getActivity());
		xp.updateFriendsUnread();
		return adapter;
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		// The root is kept in ll because findView looks up the title bar in it later. Both
		// overlays start hidden.
		ll = inflater.inflate(
				R.layout.pending_friends_list_fragment, container, false);
		mUploadingLayout = (LinearLayout) ll.findViewById(R.id.waiting_layout);
		mUploadingLayout.setVisibility(View.GONE);
		mNoContactLayout = (LinearLayout) ll
				.findViewById(R.id.pending_no_contact_layout);
		mNoContactLayout.setVisibility(View.GONE);
		mAddPhoneContact = (Button) ll.findViewById(R.id.add_contact_from_phone);
		mAddPhoneContact.setOnClickListener(this);
		return ll;
	}

	@Override
	protected void onCreateView(LayoutInflater inflater, ViewGroup container) {
		super.onCreateView(inflater, container);
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void addListviewHeaderOrFooter(LayoutInflater inflater,
			ListView lv) {
		// do nothing
	}

	@Override
	protected void findView() {
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("新的朋友");
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft
				.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		// The right title button is not used on this screen.
		btn_topright.setVisibility(View.GONE);
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			breakFragment();
			break;
		case R.id.add_contact_from_phone:
			addPhoneContact();
			break;
		default:
			break;
		}
	}

	/**
	 * Pops the top back-stack entry, which returns to the screen that pushed this one.
	 */
	private void breakFragment() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event unconsumed.
		return false;
	}

	/**
	 * The profile replaces this fragment in the container. Adding it to the back stack lets Back
	 * return here, and commitAllowingStateLoss allows the commit even after state has been saved.
	 */
	private void viewFriend(FriendModel model) {
		Fragment friendProfileFragment = new FriendProfileFragment(
				model.getMsisdn(), model.getFriendStatus());
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		trans.addToBackStack("friendprofilefragment");
		trans.replace(R.id.fragment_container, friendProfileFragment);
		trans.commitAllowingStateLoss();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		// List positions include header rows, so the header count is subtracted before asking the
		// adapter; with one header, position 3 maps to model 2.
		if (position >= 0) {
			int adjustPosition = position
					- getListView().getHeaderViewsCount();
			FriendModel model = getAdapter().getFriendModel(adjustPosition);
			viewFriend(model);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getItemId();
		// Returning false leaves context item handling to others.
		return false;
	}

	private void addPhoneContact() {
		Fragment friendListFragment = new PhoneBookListFragment();
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		trans.addToBackStack("PhoneBookListFragment");
		trans.replace(R.id.fragment_container, friendListFragment);
		trans.commitAllowingStateLoss();
	}

	/**
	 * Maps the result to a success or failure code and posts the string resource id as obj. The
	 * handler unboxes that id for showToast and, like every message, hides the waiting view first.
	 */
	private void sendCallBackMessage(boolean result, int stringResId) {
		int callMsg = MSG_UPDATE_SUCCESS;
		if (!result) {
			callMsg = MSG_UPDATE_FAILURE;
		}
		Message callback = mItemHandler.obtainMessage(callMsg);
		callback.obj = stringResId;
		callback.sendToTarget();
	}

	private void showToast(boolean result, int stringResId) {
	}

	/**
	 * Disabling the list blocks further taps while an operation runs.
	 */
	private void showWaitingView() {
		mUploadingLayout.setVisibility(View.VISIBLE);
		getListView().setEnabled(false);
	}

	private void hideWaitingView() {
		mUploadingLayout.setVisibility(View.GONE);
		getListView().setEnabled(true);
	}

	/**
	 * If the dialog is already open the call is ignored. When accepted is true it uses
	 * request_accept with MSG_ACCEPT_CONFIRMED; when false it uses request_reject with
	 * MSG_BLOCK_CONFIRMED. The friend is passed as the message obj, and Cancel sends nothing.
	 */
	private void showConfirmDialog(boolean accepted, FriendModel f) {
		Log.d(TAG, "showConfirmDialog!!!");
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK)
					.setNegativeButton(android.R.string.cancel, null).create();
			mDialog.setCanceledOnTouchOutside(true);
		}
		if (!mDialog.isShowing()) {
			int title = R.string.request_accept;
			int msg = MSG_ACCEPT_CONFIRMED;
			if (!accepted) {
				title = R.string.request_reject;
				msg = MSG_BLOCK_CONFIRMED;
			}
			mDialog.setMessage(getString(title));
			// The dialog sends this message to mItemHandler when OK is clicked.
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(android.R.string.ok),
					mItemHandler.obtainMessage(msg, f));
			mDialog.show();
		}
	}

	/**
	 * Does nothing when no friend matches the uid. Otherwise the database row is saved as ADDED
	 * before the XMPP accept is sent with the jid and nickname.
	 */
	private void acceptFriendRequest(String id) {
		FriendsDbAdapter mFriendsDbAdapter = FriendsDbAdapter
				.getInstance(getActivity());
		FriendModel f = mFriendsDbAdapter.getFriendBySystemUid(id);
		if (f != null) {
			f.setFriendStatus(AgentElements.FriendStatus.ADDED);
			mFriendsDbAdapter.updateFriend(f);
			XmppProxy xp = XmppProxy.getInstance(getActivity());
			xp.acceptUser(f.getFriendJid(), f.getNickName());
		}
	}

	private void blockFriendRequest(FriendModel f) {
	}

	private void ignoreFriendRequest(FriendModel f) {
	}

	/**
	 * Opens the friend's profile in the same way as viewFriend, pushed on the back stack.
	 */
	private void addFriendRequest(FriendModel f) {

		Fragment friendProfileFragment = new FriendProfileFragment(
				f.getMsisdn(), f.getFriendStatus());
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		trans.addToBackStack("friendprofilefragment");
		trans.replace(R.id.fragment_container, friendProfileFragment);
		trans.commitAllowingStateLoss();
	}

	private void showNoContactView() {
		mNoContactLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoContactView() {
		mNoContactLayout.setVisibility(View.GONE);
	}
}
