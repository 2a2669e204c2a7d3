/*
 * Lets the user find a person to add, either by typing a number or ID or by opening the phone-book
 * list. A search passes through onClick and validateInputStr. Self-matches are refused, and a busy
 * indicator is shown via mHandler. FriendsManager is checked for an existing friend, and if there
 * is none, ContactsOperation runs the lookup. ContactsOperation answers through onMatched or
 * onError, which store results in mMatchFriend and post a code to mHandler. The handler hides the
 * busy layout and shows a message or opens FriendProfileFragment for the first match. The match
 * listener registered in onCreateView is removed in onDestroyView.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.widget.NumButton;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AddContactFragment extends BaseFragment implements View.OnClickListener,
										FriendsManager.OnFriendsMatchedListener
{
	/**
	 * Message codes for mHandler. NO_CONTACTS_LOCAL and NO_CONTACTS_SERVER are handled
	 * identically, and UPLOADING is the only code that shows the busy layout.
	 */
	public final static int NO_CONTACTS_LOCAL = 1;
	public final static int NO_CONTACTS_SERVER = 2;
	public final static int FOUND_CONTACTS = 3;
	public final static int FOUND_CONTACT_ERROR = 4;
	public final static int HAVE_FRIEND = 5;
	public final static int UPLOADING = 0;
	private ContactsOperation mContactsOperation;
	private static final String TAG = AddContactFragment.class.getSimpleName();
	/**
	 * Written by validateInputStr and onMatched, read by the handler. startSingleContactFragment
	 * uses only its first entry.
	 */
	private ArrayList<FriendModel> mMatchFriend;
	protected static final int REQUEST_CODE = 0;
	private EditText mSearchEditView;
	private ImageView mSearchView;
	private RelativeLayout mContactUploadView;
	private LinearLayout mUploadingLayout;
	private Pattern MATCHER_NUMBER = Pattern.compile("[0-9]*");
	private static int mDownloadPhotoCount = 0;
	/**
	 * The empty defaults keep the self-check in onClick from dereferencing null when there is no
	 * active profile.
	 */
	private String mMsisdn = "";
	private String mCID = "";
	private String mInputText;
	private FriendsManager mFriendsManager;
	
	/**
	 * Root view, set in onCreateView, which findView needs to have run first.
	 */
	private View ll;

	public TextView tvTitle;

	public NumButton btn_topleft;
	public NumButton btn_topright;



	@Override
	public View onCreateView(LayoutInflater inflater, 
							ViewGroup container, Bundle savedInstanceState)
	{
		ProfileModel profile = AccountListCache.getInstance(getActivity()
				.getApplicationContext()).getActiveProfile();
		if (profile != null)
		{
			mMsisdn = profile.getMsisdn();
			mCID = profile.getCommunicationId();
		}
		mFriendsManager = FriendsManager.getInstance(getActivity());
		ll = inflater.inflate(R.layout.friend_add_contacts, container, false);
		Log.d(TAG, "onCreateView");
		mSearchEditView = (EditText) ll.findViewById(R.id.search_contacts_view);
		mSearchView = (ImageView) ll.findViewById(R.id.btn_invite);
		mContactUploadView = (RelativeLayout) ll.findViewById(R.id.btn_upload_contacts);
		mUploadingLayout = (LinearLayout) ll.findViewById(R.id.uploading_contacts_layout);
		mUploadingLayout.setVisibility(View.GONE);
		mSearchView.setOnClickListener(this);
		mContactUploadView.setOnClickListener(this);
		
		mContactsOperation = new ContactsOperation(getActivity()
				.getApplicationContext());
		mContactsOperation.registerMatchListener(this);
		
		return ll;
	}
	
	@Override
	protected void setListener()
	{
	    // btn_topleft is assigned in findView, so this must run after findView.
	    btn_topleft.setOnClickListener(this);
	}
	@Override
	protected void findView()
	{
	    tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
	    tvTitle.setText("添加好友");
	    btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
	    btn_topleft.setText("");
	    btn_topleft.setBackgroundResource(R.drawable.btn_back);
	    btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
	    btn_topright.setVisibility(View.GONE);
	}
	
	
	@Override
    public String getUmsAgentPageName()
    {
	    return "好友_添加好友";
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_invite:
				// The visible busy layout doubles as an in-progress flag, so a second search is
				// refused until a result or error hides it.
				if(mUploadingLayout.getVisibility()==View.VISIBLE)
				{
				    DialogUtil.toast(getActivity(), "匹配中，请等待...");
				    break;
				}
				String input = "";
				if (mSearchEditView.getText() == null)
				{
					input = "";
				} 
				else
				{
					input = mSearchEditView.getText().toString();
				}
				Log.d(TAG, "input  " + input);
				mInputText = input;
				hideKeyboard();
				// The comparison ignores case against both the own number and the communication
				// ID. Empty input skips this check and reaches validateInputStr, which shows the
				// empty-input message.
				if (!input.isEmpty() 
						&&(mMsisdn.equalsIgnoreCase(input) 
								|| mCID.equalsIgnoreCase(input)))
				{
				    DialogUtil.toast(getActivity(), "不能添加自己为好友");
					break;
				}
				validateInputStr(input);
				
                break;
			case R.id.btn_upload_contacts:
				hideKeyboard();
				PhoneBookListFragment fragment = new PhoneBookListFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // replace combined with addToBackStack means that pressing back returns to this
                // screen.
                ft.addToBackStack("addcontactfragment");
                ft.replace(R.id.fragment_container, fragment);
                ft.commitAllowingStateLoss();
				break;
			case R.id.btn_topleft:
                // With one or no back-stack entries the activity is finished instead of popping.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 1)
                {
                    getActivity().finish();
                    return;
                }
                else
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                break;
		}
		
	}
	
	private void hideKeyboard()
	{
		InputMethodManager im = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from, so the method
		// returns.
		if (view == null)
		{
			Log.d(TAG, "current focus is null");
			return;
		}
		im.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Returns true once a local match is found or a lookup has started, and false for empty input.
	 * The caller in onClick ignores the result.
	 */
	private boolean validateInputStr(String inputStr)
	{
		if (!TextUtils.isEmpty(inputStr))
		{
			Log.d(TAG, "send phone  " + inputStr);
			// UPLOADING is queued before any result code. The handler processes messages in order,
			// so a later HAVE_FRIEND or result always hides the layout this shows.
			mHandler.sendEmptyMessage(UPLOADING);
			// A number already among friends skips the server lookup. It is wrapped in a
			// one-element list so the handler path matches the server case.
			FriendModel matchFriend = mFriendsManager.checkIsFriend(inputStr );
			if(matchFriend != null){
			    ArrayList<FriendModel> arrayList = new ArrayList<FriendModel>();
			    arrayList.add(matchFriend);
			    mMatchFriend = arrayList;
			    mHandler.sendEmptyMessage(HAVE_FRIEND);
			    return true;
			}
			// The answer arrives later through onMatched or onError.
			mContactsOperation.newInviteByMobileOrCocode(inputStr);
			return true;
		}
		else
		{
			String sttoast = String.format("%s不能为空","电话号码");
			DialogUtil.toast(getActivity(), sttoast);
			return false;
		}
	}
	

	
	
	
	/**
	 * Every error code collapses into the same generic error message.
	 */
	@Override
	public void onError(int errorCode)
	{
		Log.d(TAG, "inviteViaContacts error: " + errorCode);
		mHandler.sendEmptyMessage(FOUND_CONTACT_ERROR);
	}
	
	@Override
	public void onMatched(ArrayList<FriendModel> friendArrayList)
	{
		// A null list and an empty list both end in the "user does not exist" message.
		if (friendArrayList == null) 
		{
		    Log.d("619anr", "AddContactFragment onMatched 1");
			mHandler.sendEmptyMessage(NO_CONTACTS_SERVER);
			return;
		}
		else if (friendArrayList.isEmpty()) 
		{
		    Log.d("619anr", "AddContactFragment onMatched 2");
			Log.d(TAG, "receive friends list is empty");
			mHandler.sendEmptyMessage(NO_CONTACTS_SERVER);
			return;
		} 
		else 
		{
		    Log.d("619anr", "AddContactFragment onMatched 3");
			Log.d(TAG, "receive friends list size = " + friendArrayList.size());
			// The list is kept by reference, not copied, so the clear in onDestroyView empties the
			// same list object that was passed in here.
			mMatchFriend = friendArrayList;
			mHandler.sendEmptyMessage(FOUND_CONTACTS);
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.d(TAG, "onDestroyView ");
		// Clearing drops the references to the matches, and unregistering pairs with the
		// registration in onCreateView for each created view.
		if(mMatchFriend != null){
			mMatchFriend.clear();
		}
		mContactsOperation.unregisterMatchListener(this);
	}
	

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				// Every code except UPLOADING hides the busy layout, so each outcome returns the
				// screen to an idle state.
				case UPLOADING:
					mUploadingLayout.setVisibility(View.VISIBLE);
					break;
				case FOUND_CONTACTS:
					mUploadingLayout.setVisibility(View.GONE);
					// Guards against opening the profile screen with no entry to read.
					if(mMatchFriend != null && mMatchFriend.size() > 0){
						startSingleContactFragment();
					}
					break;
				case NO_CONTACTS_LOCAL:
				case NO_CONTACTS_SERVER:
					mUploadingLayout.setVisibility(View.GONE);
					DialogUtil.toast(getActivity(), "用户不存在");
					break;
				case FOUND_CONTACT_ERROR:
					mUploadingLayout.setVisibility(View.GONE);
					DialogUtil.toast(getActivity(), "错误，请稍后再试！");
					
					break;
				case HAVE_FRIEND:
				    mUploadingLayout.setVisibility(View.GONE);
                    // HAVE_FRIEND is sent only after mMatchFriend has been set to a one-element
                    // list, so no size check is needed here.
                    startSingleContactFragment();
	                return;
			}
		}
	};

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	private void startSingleContactFragment()
	{
	    // Only the first match's msisdn and friend status are passed on, so any further matches
	    // are not shown.
	    FriendProfileFragment fragment = new FriendProfileFragment(
	            mMatchFriend.get(0).getMsisdn(), mMatchFriend.get(0).getFriendStatus());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("friendprofilefragment");
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
	}

}
