/*
 * Shows the one-to-one chat screen on top of BaseChatFragment, which calls back for the session
 * id, name, blocked flag, views and listeners. The friend list comes either through the
 * constructor or, after the system recreates the fragment, from the saved arguments in onCreate.
 * The per-friend fields are filled only when that list holds exactly one friend. onResume and
 * onPause pair up: the first clears this friend's pending notifications and marks the friend as
 * current in XmppProxy, and the second clears that mark. Avatar taps and the back button push or
 * pop profile fragments in the activity's fragment container.
 */
package com.dalnovex.goutong.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.friend.FriendProfileFragment;
import com.dalnovex.goutong.friend.SelfProfileFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;
import java.util.List;

public class SingleChatFragment extends BaseChatFragment {

	private final static String TAG = "SingleChatFragment";

	/**
	 * Source for the title. getSessiontName reads its first element, so it must be non-empty.
	 */
	private List<FriendModel> mFriendList;
	private ChatLayout mRootView;

	private LayoutInflater layoutInflater;
	private RelativeLayout mChatMenuLayout;
	private PopupWindow mPopupMenu;

    private FriendModel mFriendModel;
    private String mFriendUserId;
    private String mFriendUserJid;
    /**
     * True when the friend is blocked or is a system friend. It stays false unless onCreate sees a
     * single-friend list.
     */
    private boolean mIsBlocked;

	public TextView tvTitle;
    public NumButton btn_topleft,btn_topright;

    public SingleChatFragment() {
    }

    public SingleChatFragment(ArrayList<FriendModel> chatList){
        mIsBlocked = false;
       mFriendList=chatList;
        // Also in the arguments, which the system keeps when it recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("chatList", chatList);
        setArguments(args);
    }
	
	private void viewFriend(FriendModel friend) {
		// Replaces the whole container and keeps the chat on the back stack, so Back returns here.
		FriendProfileFragment fragment = new FriendProfileFragment(
				friend.getMsisdn(), friend.getFriendStatus());
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("friendprofilefragment");
		ft.replace(R.id.fragment_container, fragment);
		// Commits even after the activity saved its state, at the cost of losing this transaction
		// if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	private void viewSelfProfile() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		SelfProfileFragment fragment = new SelfProfileFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("selfprofilefragment");
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void findView() {
	    // Clears the button text so only the back drawable shows.
	    tvTitle.setText(getSessiontName());
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
	}

    @Override
    public boolean getFriendIsBlocked() {
        return mIsBlocked;
    }

   
    @Override
    protected String getSessionId() {
        return mFriendUserId;
    }

    @Override
    protected String getSessiontName() {
        // Reads the list rather than mFriendModel, so a title exists even when the list holds more
        // than one friend.
        return mFriendList.get(0).getNickName();
    }
	    
    @Override
    public String getUmsAgentPageName() {
        return "答应_即时消息";
    }

	@Override
	public void onAvatarClicked(boolean isSelf, String from) {
		if (isSelf) {
			viewSelfProfile();
		} else {
			this.hideKeyboard();
			FriendListCache cache = FriendListCache
					.getInstance(getActivity().getApplicationContext());
			// from is used as the cache key; an unknown key opens nothing.
			FriendModel f = cache.getFriendByKey(from);
			if (f != null) {
				this.viewFriend(f);
			}
		}
	}

	@Override
	public void onBubbleLongClick(MessageModel msg, View view) {	}


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreated has only its arguments.
		if (mFriendList == null && getArguments() != null) {
			mFriendList = (List<FriendModel>) getArguments().getSerializable("chatList");
		}
		// With zero or several friends, the id and jid stay null; getSessionId then returns null
		// and onResume skips its work.
		if((mFriendList!=null)&&(mFriendList.size()==1)){
		    mFriendModel = mFriendList.get(0);
		    mFriendUserId = mFriendModel.getSysUserId();
		    mFriendUserJid = mFriendModel.getFriendJid();
		    mIsBlocked = mFriendModel.getIsBlocked() || mFriendModel.getIsSystemFriend();
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    layoutInflater = inflater;
	    // tvTitle and btn_topleft are looked up only after the base view is built, so findView and
	    // setListener rely on running after this point.
	    mRootView = (ChatLayout) super.onCreateView(inflater, container, savedInstanceState);
	    tvTitle = (TextView) mRootView.findViewById(R.id.tv_toptitle);
        btn_topleft = (NumButton) mRootView.findViewById(R.id.btn_topleft);
	    return mRootView;
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			    
			    FragmentManager fm = getActivity().getSupportFragmentManager();
			    
			    // With one or no entries left, popping would empty the container, so the activity
			    // is finished instead.
			    if (fm.getBackStackEntryCount() <= 1) {
                    hideKeyboard();
                    getActivity().finish();
                } else {
                    hideKeyboard();
                    fm.popBackStack();
                }			    
			}
		});
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the current-friend mark set in onResume while the chat is not in front.
		XmppProxy.getInstance(getActivity()).setCurrentFriendJid(null);
	}
	
	public void onResume() {
        super.onResume();

        // A null jid means no single friend was loaded, so neither the notification nor the
        // current friend is touched.
        if (mFriendUserJid != null) {
            NotificationProxy np = NotificationProxy.getInstance(getActivity());
            np.deleteNotificationByRelativeKey(GTMessage.SubType.NEW_AVTMSG.getInt(),
                    mFriendUserJid);
            // Marks this friend as the open chat in XmppProxy until onPause clears it.
            XmppProxy.getInstance(getActivity()).setCurrentFriendJid(mFriendUserJid);
        }
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return false;
    }


}
