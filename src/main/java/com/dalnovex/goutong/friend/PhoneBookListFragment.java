/*
 * Shows the device's phone contacts and marks which ones are registered users, by uploading the
 * contacts and fetching the matches back in batches. Each asynchronous step reports through
 * sendRefreshMessage to the handler built in createRefreshHandler. That handler's switch drives
 * the sequence: read contacts, upload, request each batch, then merge and display. The fields
 * mCurrentBatch, mTotalBatch, mRetryTime and mMatchContactlist carry state between these steps. A
 * stored property lets later visits load contacts from the local database instead of the network,
 * and list rows post add and invite messages to the same handler.
 */
package com.dalnovex.goutong.friend;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.share.ShareUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTThreadsPool;
import com.dalnovex.goutong.widget.NumButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class PhoneBookListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, android.view.View.OnClickListener {

	public static final int MSG_UPLOADING_CONTACT = 1;
	public static final int MSG_UPLOAD_CONTACT_SUCCESS = 2;
	public static final int MSG_UPLOAD_CONTACT_FAILURE = 3;
	public static final int MSG_UPLOAD_CONTACT_CANCEL = 4;
	public static final int MSG_UPLOAD_CONTACT_PHOTO = 5;
	public static final int MSG_START_GET_CONTCT_LIST = 6;
	public static final int MSG_GET_CONTCT_LIST_SUCCESS = 7;
	public static final int MSG_GET_CONTCT_LIST_FAILURE = 8;
	public static final int MSG_ADD_CONTACT = 9;
	public static final int MSG_INVITE_CONTACT = 10;
	public static final int MSG_NO_ANY_CONTACT = 11;
	public static final int MSG_GET_AND_REFRESH_CONTACT = 12;
	private static final String TAG = PhoneBookListFragment.class
			.getSimpleName();

	// Listview
	private ListView mListView;
	private PhoneBookListAdapter mAdapter;
	/**
	 * Merged list handed to the adapter; while it is null, parseAndShowContactList builds it, and
	 * once set it is reused unchanged.
	 */
	private ArrayList<ContactModel> mContactList;
	private LinearLayout mUploadingLayout;

	// Handler
	private Handler mFriendListItemHandler;

	/**
	 * Set once a full load succeeds; because it lives on the fragment rather than the view, a
	 * rebuilt view skips the upload and just rebinds mContactList.
	 */
	private boolean isrequested = false;
	// Proxy
	private FriendProxy mFriendProxy;
	private ProfileDbAdapter mProfileDbAdapter;

	// Counter
	private int mTotalSize;
	private static int mDownloadPhotoCount = 0;

	/**
	 * 1-based index of the next batch to request; requests continue while it is at most
	 * mTotalBatch.
	 */
	private int mCurrentBatch = 1;
	private int mTotalBatch;
	private static int mDefaultBatchSize = 300;

	/**
	 * Counts attempts for the current batch; each successful batch resets it to 1.
	 */
	private int mRetryTime = 1;
	/**
	 * Numbers the server reported as matched, accumulated across all batches before the merge.
	 */
	private ArrayList<String> mMatchContactlist = new ArrayList<String>();
	/**
	 * Friends' phone numbers from the database, passed to ContactsOperation when the device
	 * contacts are read.
	 */
	private ArrayList<String> mExistFriends = new ArrayList<String>();

	private ContactsOperation mContactsOperation;

	/**
	 * Page Layout
	 */
	private View rootView;
	public TextView tvTitle;
	public NumButton btn_topleft;

	String[] PHONES_PROJECTION = new String[] { Phone._ID,
			Phone.DISPLAY_NAME,
			Phone.DISPLAY_NAME_ALTERNATIVE,
			Phone.SORT_KEY_PRIMARY,
			Phone.PHOTO_URI,
			Phone.PHOTO_ID,
			Phone.LOOKUP_KEY };
	
	private void addSingleContact(String userid) {

		Log.d(TAG, "addSingleContact  " + userid);
		mContactsOperation.addSingelFriend(userid);

	}

	private void checkAllPhotos() {
	}

	private void createRefreshHandler() {
		// Created without a Looper argument, so it binds to the thread running onCreateView;
		// network callbacks therefore reach the views only by posting messages here.
		mFriendListItemHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPLOAD_CONTACT_FAILURE:
					mUploadingLayout.setVisibility(View.GONE);
					mListView.setEnabled(true);
					break;
				case MSG_UPLOADING_CONTACT:
					Log.d(TAG, "MSG_UPLOADING_CONTACT ");
					int prop_get_match_single = PropertiesDbAdapter
							.getInstance(getActivity())
							.getPropertyIntValue(
									"prop_get_and_match_contact_success",
									0);
					// 0 means no earlier full match succeeded, so contacts must be read and
					// matched over the network; any other value lets the local contacts table be
					// shown directly.
					if (prop_get_match_single == 0) {
						boolean networkAvailable = ((AppContext) mContext
								.getApplicationContext()).getNetworkAvailable();
						if (networkAvailable) {
							readAllContact();
						}else{
							DialogUtil.toast(mContext, "网络未连接，请稍后再试");
							// Breaking here skips showing the uploading layout, so the list stays
							// usable while offline.
							break;
						}
					} else {
						mContactList = (ArrayList<ContactModel>) ContactsDbAdapter
								.getInstance(getActivity()).getAllContacts();
						if (mContactList != null) {
							mAdapter.setAddressSet(mContactList);
							mAdapter.notifyDataSetChanged();
							// The success message is handled only after this case returns, so the
							// uploading layout shown just below is hidden again right away.
							sendRefreshMessage(MSG_UPLOAD_CONTACT_SUCCESS);
						}
					}
					mUploadingLayout.setVisibility(View.VISIBLE);
					mListView.setEnabled(false);
					break;
				case MSG_UPLOAD_CONTACT_SUCCESS:
					mUploadingLayout.setVisibility(View.GONE);
					mListView.setEnabled(true);
					isrequested = true;
					break;
				case MSG_UPLOAD_CONTACT_CANCEL:
					mUploadingLayout.setVisibility(View.GONE);
					mListView.setEnabled(true);
					DialogUtil.toast(getActivity(), "取消上传");
					break;
				case MSG_UPLOAD_CONTACT_PHOTO:
					checkAllPhotos();
					break;
				case MSG_START_GET_CONTCT_LIST:
					if (mCurrentBatch <= mTotalBatch) {
						getReturnMatchedList();
					}
					break;
				case MSG_GET_CONTCT_LIST_SUCCESS:
					// Storing 1 first means the next visit takes the database branch of
					// MSG_UPLOADING_CONTACT.
					PropertiesDbAdapter
							.getInstance(getActivity())
							.updateProperty(
									"prop_get_and_match_contact_success",
									1);
					parseAndShowContactList();
					break;
				case MSG_GET_CONTCT_LIST_FAILURE:
					mUploadingLayout.setVisibility(View.GONE);
					mListView.setEnabled(true);
					break;
				case MSG_ADD_CONTACT:
					// msg.obj is the phone number string that PhoneBookListItemView attached to
					// its click message.
					FriendProfileFragment profileFragment = new FriendProfileFragment(
							(String) msg.obj, AgentElements.FriendStatus.NOTFRIEND);
					FragmentManager mFragManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction fta = mFragManager.beginTransaction();
					fta.addToBackStack("friendprofilefragment");
					fta.replace(R.id.fragment_container, profileFragment);
					fta.commitAllowingStateLoss();
					break;
				case MSG_INVITE_CONTACT:
					String phone = (String) msg.obj;
					String shareContent = getResources().getString(
							R.string.preInvateText)
							+ getResources().getString(R.string.trailShareText);
					ShareUtil.sendSMS(shareContent, getActivity(), phone);
					break;

				case MSG_NO_ANY_CONTACT:
					mUploadingLayout.setVisibility(View.GONE);
					mListView.setEnabled(true);
					DialogUtil.toast(getActivity(), "没有任何有效的联系人");
					break;

				case MSG_GET_AND_REFRESH_CONTACT:
					Log.d(TAG, "MSG_GET_AND_REFRESH_CONTACT ");

					if (mContactsOperation.mContactSimpleInfo != null) {
						// Shows the raw device contacts at once, before the server match finishes.
						mAdapter.setAddressSet(mContactsOperation.mContactSimpleInfo);
						mAdapter.notifyDataSetChanged();
					}
					startMatchContact();
					break;
				default:
					break;
				}
			}
		};
	}

	private void getAndMatchContact() {
		GTThreadsPool.getInstanse().executeLocalTask(new Runnable() {

			@Override
			public void run() {
				Cursor phoneCursor = mContext.getContentResolver().query(
						Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
				int PHONES_DISPLAY_NAME_INDEX=phoneCursor
				.getColumnIndex(PHONES_PROJECTION[1]);
				int PHONES_NUMBER_INDEX=phoneCursor.getColumnIndex("data1");
				Log.d("contactlist", "PHONES_DISPLAY_NAME_INDEX="+PHONES_DISPLAY_NAME_INDEX+",PHONES_NUMBER_INDEX="+PHONES_NUMBER_INDEX);
				if (phoneCursor != null) {
					Log.d("contactlist", "phoneCursor != null");
					while (phoneCursor.moveToNext()) {
						Log.d("contactlist", "---moveToNext---");
						String phoneNumber = phoneCursor
								.getString(PHONES_NUMBER_INDEX);
						if (TextUtils.isEmpty(phoneNumber))
							continue;
						String contactName = phoneCursor
								.getString(PHONES_DISPLAY_NAME_INDEX);
						

						Log.d("contactlist", "contactName="+contactName+",phoneNumber="+phoneNumber);
					}

					phoneCursor.close();
				}
			}
		});
	}

	/**
	 * Reads the field once and checks it for null, so callbacks that arrive after onDestroyView
	 * has cleared the handler are dropped instead of throwing.
	 */
	private void sendRefreshMessage(int what) {
		Handler handler = mFriendListItemHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	private void getReturnMatchedList() {
		// The last-batch flag is true only when the requested index equals mTotalBatch.
		mFriendProxy.getMatchedContactList(
				mProfileDbAdapter.getActiveProfile().getSysUserId(),
				String.valueOf(mCurrentBatch), (mCurrentBatch == mTotalBatch),
				new FriendProxy.FriendMatchResponseCallback() {

					@Override
					public void onError(int errorCode) {
						// Retries are counted here: the first errors re-request the batch through
						// the handler, and after the third error the failure message is sent.
						mRetryTime++;
						if (mRetryTime > 3) {
							sendRefreshMessage(MSG_GET_CONTCT_LIST_FAILURE);
						} else {
							sendRefreshMessage(MSG_START_GET_CONTCT_LIST);
						}
					}

					@Override
					public void onSuccess(String currentBatch) {
						mRetryTime = 1;
						mCurrentBatch = mCurrentBatch + 1;
						// Parses a bracketed list of quoted strings by stripping the brackets,
						// splitting on commas and removing the quotes: ["111","222"] yields 111
						// and 222, while [] yields one empty piece that is skipped.
						currentBatch = currentBatch.replace("[", "");
						currentBatch = currentBatch.replace("]", "");
						String[] splitArray = currentBatch.split(",");
						for (int index = 0; index < splitArray.length; index++) {
							String realData = splitArray[index].replace("\"",
									"");
							if (realData.isEmpty())
								continue;
							mMatchContactlist.add(realData);
						}

						// Chains the next batch through the handler; after the last batch the
						// merge step runs instead.
						if (mCurrentBatch <= mTotalBatch) {
							sendRefreshMessage(MSG_START_GET_CONTCT_LIST);
						} else {
							sendRefreshMessage(MSG_GET_CONTCT_LIST_SUCCESS);
						}
					}
				});

	}

	private void parseAndShowContactList() {

		// Only the first call builds the list; later calls, such as the one from a rebuilt view,
		// just rebind the cached list.
		if (mContactList == null) {
			// This is the same list object ContactsOperation holds, so the removals below also
			// shrink it there.
			ArrayList<ContactModel> regularContactList = mContactsOperation.mContactSimpleInfo;
			ArrayList<ContactModel> matchedContactList = new ArrayList<ContactModel>();
			if (mMatchContactlist != null) {
				for (int index = 0; index < mMatchContactlist.size(); index++) {
					Iterator<ContactModel> iterator = regularContactList
							.iterator();
					String matchedNum = mMatchContactlist.get(index);
					while (iterator.hasNext()) {
						ContactModel contactModel = iterator.next();
						// A matched contact leaves the regular list whether or not it is a friend;
						// only non-friends are marked and moved to the matched list, so a matched
						// friend ends up in neither.
						if (contactModel.getMsisdn().equals(matchedNum)) {
							if (contactModel.getIsFriend() == 0) {
								contactModel.setIsUser(1);
								contactModel.setIsMatched(1);
								matchedContactList.add(contactModel);
							}
							iterator.remove();

						}
					}
				}
				// Only the newly matched contacts are written to the database here.
				ContactsDbAdapter.getInstance(getActivity())
						.updateOrInsertContacts(matchedContactList);
			}

			// The resulting order is matched users first, then unmatched contacts, then existing
			// friends.
			for (ContactModel contactModel : regularContactList) {
				matchedContactList.add(contactModel);
			}
			for (ContactModel friendContact : mContactsOperation.mContactFriends) {
				matchedContactList.add(friendContact);
			}
			mContactList = matchedContactList;
		}
		mAdapter.setAddressSet(mContactList);
		mAdapter.notifyDataSetChanged();

		sendRefreshMessage(MSG_UPLOAD_CONTACT_SUCCESS);
	}

	private void readAllContact() {

		// Relies on mExistFriends, which onCreateView loads before the first MSG_UPLOADING_CONTACT
		// is sent.
		mContactsOperation.readAllContacts(mExistFriends,
				new ContactsOperation.ReadContactsCallback() {

					@Override
					public void onReadContactsSuccess() {
						sendRefreshMessage(MSG_GET_AND_REFRESH_CONTACT);
					}

					@Override
					public void onReadContactsError(int errorCode) {
						sendRefreshMessage(MSG_UPLOAD_CONTACT_FAILURE);
					}

				});
	}

	private void startMatchContact() {
		mTotalSize = mContactsOperation.getContactSize();
		// Integer division plus one: 250 contacts give 0 + 1 = 1 batch, and 650 give 2 + 1 = 3.
		mTotalBatch = mTotalSize / mDefaultBatchSize + 1;
		if (mTotalSize == 0) {
			sendRefreshMessage(MSG_NO_ANY_CONTACT);
		} else {
			try {
				mFriendProxy.uploadContactList(
						mProfileDbAdapter.getActiveProfile().getSysUserId(),
						mContactsOperation.getAllContact(),
						String.valueOf(mDefaultBatchSize),
						new FriendProxy.FriendProxyResponseCallback() {

							@Override
							public void onSuccess() {
								try {
									// Waits two seconds after the upload succeeds before the first
									// batch request is posted.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								sendRefreshMessage(MSG_START_GET_CONTCT_LIST);
							}

							@Override
							public void onError(int errorCode) {
								sendRefreshMessage(MSG_UPLOAD_CONTACT_FAILURE);
							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void startResultFragment() {
	}

	public void addFriendByMobile(final String mobile, final AgentElements.FriendStatus status) {
		// Replaces the shared proxy with one built on mContext; once the friend arrives, it is
		// stored with the given status and its user id is passed to ContactsOperation through
		// addSingleContact.
		mFriendProxy = new FriendProxy(mContext);
		Log.d("sessionnull", "add getFriendByMobile enter");
		mFriendProxy.registerFriendByMobile(mobile,
				new FriendProxy.FriendResponseCallback() {
					@Override
					public void onAFriendReceived(FriendModel friendModel) {
						Log.d("sessionnull",
								"add getFriendByMobile || onAFriendReceived");
						friendModel.setFriendStatus(status);
						FriendsDbAdapter.getInstance(getActivity())
								.updateFriend(friendModel);
						addSingleContact(friendModel.getSysUserId());
					}

					@Override
					public void onError(int errorCode) {
						Log.d("sessionnull",
								"getFriendByMobile || onError: " + errorCode);
					}
				});
	}

	@Override
	protected void findView() {
		// TextView
		tvTitle = (TextView) rootView.findViewById(R.id.tv_toptitle);
		tvTitle.setText("手机联系人");
		btn_topleft = (NumButton) rootView.findViewById(R.id.btn_topleft);// 返回
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
	}

	@Override
	public String getUmsAgentPageName() {
		return "好友_手机联系人";
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
	    case R.id.btn_topleft: // 返回
			getActivity().getSupportFragmentManager()
					.popBackStack();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mFriendProxy = new FriendProxy(getActivity());
		mProfileDbAdapter = ProfileDbAdapter.getInstance(getActivity());

		// The handler must exist before the adapter, which receives it for row clicks, and before
		// the first message below is sent.
		createRefreshHandler();
		rootView = inflater.inflate(R.layout.addressbook_list_fragment,
				container, false);

		mListView = (ListView) rootView.findViewById(R.id.friends_list);
		mListView.setOnCreateContextMenuListener(this);
		mAdapter = new PhoneBookListAdapter(getActivity(),
				mFriendListItemHandler);
		mListView.setAdapter(mAdapter);
		mUploadingLayout = (LinearLayout) rootView
				.findViewById(R.id.uploading_contacts_layout);

		mExistFriends = (ArrayList<String>) FriendsDbAdapter.getInstance(
				getActivity()).getAllFriendsPhone();

		mContactsOperation = new ContactsOperation(getActivity());

		// On a first load this starts the read-and-upload chain; on a rebuilt view it goes
		// straight to the merge step, which reuses mContactList.
		if (!isrequested) {
			mFriendListItemHandler.sendEmptyMessage(MSG_UPLOADING_CONTACT);
		} else {
			mFriendListItemHandler
					.sendEmptyMessage(MSG_GET_CONTCT_LIST_SUCCESS);
		}


		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView ");
		// Dropping the handler means later callbacks from network requests that use it are
		// ignored.
		mFriendListItemHandler = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);

	}

}
