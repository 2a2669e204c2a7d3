/*
 * Shows the active account's friends in a list and lets the user look up a contact by number or
 * code, open profiles, rename or delete friends and accept pending requests. The view setup
 * methods are overrides of hooks in FriendsEntryListFragment, and onCreateView then reads the
 * active profile, registers with ContactsOperation and hands the row Handler to the adapter.
 * Results that arrive later come back through two Handlers: mFriendListItemHandler for row actions
 * and accept replies, and mHandler for lookups, which opens FriendProfileFragment from
 * mMatchFriend. The one ProgressDialog pd is shared state: lookup results only open a profile
 * while it is showing, and the invite button refuses a new lookup while it shows. Every screen
 * change replaces R.id.fragment_container and adds the transaction to the back stack.
 */
package com.dalnovex.goutong.friend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityContactActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.fragment.ChangeFriendNameFragment;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;

public class FriendsListFragment extends FriendsEntryListFragment<FriendsListAdapter> implements View.OnClickListener,
        ViewPager.OnPageChangeListener, FriendsManager.OnFriendsMatchedListener {

    /**
     * Message what codes read by the two Handlers below; UPLOADING is 0 and makes mHandler show
     * the progress dialog.
     */
    public static final int NO_CONTACTS_LOCAL = 1;
    public static final int NO_CONTACTS_SERVER = 2;
    public static final int FOUND_CONTACTS = 3;
    public static final int FOUND_CONTACT_ERROR = 4;
    public static final int UPLOADING = 0;
    public static final int HAVE_FRIEND = 6;
    public static final int UPDATE_UNREAD_FRIEND = 7;
    public static final int DISPLAY_CONTACTS = 8;
    public static final int NO_CONTACTS = 9;
    public static final int MSG_SEND_REQUEST_SUCCESS = 10;
    public static final int MSG_SEND_REQUEST_FAIL = 11;

    /**
     * Own number and communication id from the active profile; they start as empty strings so the
     * self-add check on the invite button can call equalsIgnoreCase even when no profile is
     * active.
     */
    private String mMsisdn = "";
    private String mCID = "";

    /**
     * Taken from the profile's getHasContacts; when true a city-contact header sits at list
     * position 0, and onItemClick and onItemLongClick branch on it.
     */
    private boolean mHaveCityContact = false;


    private static int mDownloadPhotoCount = 0;
    /**
     * Result of the last lookup, either a single local friend or the server's matches;
     * startSingleContactFragment opens element 0.
     */
    private ArrayList<FriendModel> mMatchFriend;

    private ImageView mSearchView;
    private EditText mSearchEdittext;


    private ContactsOperation mContactsOperation;
    private FriendsManager mFriendsManager;
    private TextView unreadCount;

    /**
     * Single progress dialog, created on first use by showProgressDialog or deleteFriend; whether
     * it is showing decides if FOUND_CONTACTS opens a profile and if the invite button starts a
     * lookup.
     */
    private ProgressDialog pd;

    /**
     * Friend whose request is being accepted, read again inside the updateFriendStatus success
     * callback.
     */
    private FriendModel currentFriend;
    /**
     * Root view returned by inflateView; findView and setListener look up their children in it, so
     * it must be set before they run.
     */
    private View ll;
    private EditText mSearchEditView;

    private RelativeLayout mDisplayContactLayout;
    private LinearLayout mNoContactsLayout;

    public FriendsListFragment() {
        super();
    }

    /**
     * When search mode is on, the back key closes the search editor and is consumed; otherwise
     * false lets the key be handled elsewhere.
     */
    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        if (searching) {
            hideSearchEditor();
            return true;
        }
        return false;
    }

    @Override
    protected void addListviewHeaderOrFooter(LayoutInflater inflater, ListView listView) {
        // The profile is read here so that mHaveCityContact is known before deciding which headers
        // to add.
        ProfileModel userProfile = AccountListCache.getInstance(getActivity().getApplicationContext()).getActiveProfile();
        if (userProfile != null) {
            mMsisdn = userProfile.getMsisdn();
            mCID = userProfile.getCommunicationId();
            mHaveCityContact = userProfile.getHasContacts();
        }

        if (mHaveCityContact) {
            View headerview = LayoutInflater.from(getActivity()).inflate(R.layout.friend_top_city_contact_item, listView, false);

            // Added as selectable, so a tap on it reaches onItemClick at position 0, which then
            // opens city contacts.
            listView.addHeaderView(headerview, null, true);
        }
        // The city-service header handles its own tap and is not an item, so rows keep their places.
        if (userProfile != null && userProfile.getHasService()) {
            View serviceView = LayoutInflater.from(getActivity()).inflate(R.layout.friend_top_city_service_item, listView, false);
            serviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCityServices();
                }
            });
            listView.addHeaderView(serviceView, null, false);
        }
    }

    @Override
    protected FriendsListAdapter createListAdapter() {
        return new FriendsListAdapter(getActivity(), null);
    }

    /**
     * Handles the pick in the operation dialog; the chosen index is not read, so the action
     * depends only on the friend's status: an ADDED friend goes to the rename screen, any other
     * friend is deleted.
     */
    class dialogClickListener implements DialogInterface.OnClickListener {
        private FriendModel cfriendModel;

        dialogClickListener(FriendModel friendModel) {
            cfriendModel = friendModel;
        }

        public void onClick(DialogInterface dialog, int which) {
            AppContext appContext = (AppContext) getActivity().getApplicationContext();
            // Both actions need the network, so without it only a toast is shown and nothing
            // changes.
            if (!appContext.getNetworkAvailable()) {
                DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");
            } else {
                if (cfriendModel.getFriendStatus() == AgentElements.FriendStatus.ADDED) {
                    toChangeFriendNameFragment(cfriendModel);
                } else {
                    deleteFriend(cfriendModel);
                }
            }
        }
    }

    /**
     * Removes the friend's local row by system user id, then calls XmppProxy.addUser with "update"
     * for all three arguments; the dialog is shown and dismissed within this same call.
     */
    public void deleteFriend(final FriendModel friend) {
        if (pd == null) {
            pd = new ProgressDialog(getActivity());
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        // Dismissing first resets a dialog that may already be showing before it is shown again.
        pd.dismiss();
        pd.show();
        // The layout is set after show because showing a ProgressDialog builds its own content,
        // which would replace a layout set earlier.
        pd.setContentView(R.layout.progress);
        ProfileModel userProfile = AccountListCache
                .getInstance(getActivity()).getActiveProfile();
        if (userProfile != null) {
            String username = userProfile.getMsisdn();
            if (!username.isEmpty()) {
                FriendsDbAdapter adapter = FriendsDbAdapter.getInstance(getActivity());
                adapter.deleteFriendBySystemUid(friend.getSysUserId());
                XmppProxy.getInstance(getActivity()).addUser("update", "update", "update");

                if (pd != null) {
                    pd.dismiss();
                }
            }
        }
    }

    /**
     * Click dispatcher for the title bar buttons and the invite button.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_topright: {
                hideSoftKeyboard();
                clearSearchViewFocus();
                toAddContact();
                Log.d("FriendsListFragment", "end AddContactFragment ");
                break;
            }
            case R.id.btn_topleft: {
                // With one back-stack entry or none, leaving this screen closes the activity; with
                // more, it returns to the previous fragment. Example: a count of 1 calls finish, a
                // count of 2 pops back one.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    getActivity().finish();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                break;
            }

            case R.id.btn_invite: {
                AppContext appContext = (AppContext) getActivity()
                        .getApplicationContext();
                if (!appContext.getNetworkAvailable()) {
                    DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");
                    return;
                }
                // A showing dialog means a lookup is in progress, and mMatchFriend and
                // FOUND_CONTACTS handling expect only one lookup at a time.
                if (pd != null && pd.isShowing()) {
                    DialogUtil.toast(getActivity(), "匹配中，请等待...");
                    return;
                }


                // A null text becomes an empty string; an empty string skips the self check and is
                // rejected by validateInputStr with a toast.
                String phoneNumber = mSearchEditView.getText() == null ? "" : mSearchEditView
                        .getText().toString();
                // Typing one's own number or communication id, compared ignoring case, shows a
                // toast and starts no lookup.
                if (!phoneNumber.isEmpty() && (mMsisdn
                        .equalsIgnoreCase(phoneNumber) || mCID.equalsIgnoreCase
                        (phoneNumber))) {
                    DialogUtil.toast(getActivity(), "不能添加自己为好友");
                    return;
                }
                hideKeyboard();
                validateInputStr(phoneNumber);
                break;
            }
        }

    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        ll = inflater.inflate(R.layout.friends_list_fragment, container, false);
        return ll;

    }

    @Override
    protected void findView() {

        // The no-contacts layout starts hidden; a DISPLAY_CONTACTS message later makes the display
        // panel visible.
        mDisplayContactLayout = (RelativeLayout) ll.findViewById(R.id.display_contact_panel);
        mNoContactsLayout = (LinearLayout) ll.findViewById(R.id.no_contact_layout);
        mNoContactsLayout.setVisibility(View.GONE);

    }

    @Override
    protected void setListener() {
        ll.findViewById(R.id.btn_topright).setOnClickListener(this);
    }

    @Override
    protected void onCreateView(LayoutInflater inflater,
                                ViewGroup container) {
        super.onCreateView(inflater, container);

        // Refreshes own number, id and city-contact flag from the active profile, which the invite
        // button's self check relies on.
        ProfileModel userProfile = AccountListCache.getInstance(getActivity().getApplicationContext()).getActiveProfile();
        if (userProfile != null) {
            mMsisdn = userProfile.getMsisdn();
            mCID = userProfile.getCommunicationId();
            mHaveCityContact = userProfile.getHasContacts();
        }


        mFriendsManager = FriendsManager.getInstance(getActivity());
        mContactsOperation  = new ContactsOperation(getActivity().getApplicationContext());
        // Registered here and unregistered in onDestroy; while registered, ContactsOperation
        // reports lookups through onMatched and onError.
        mContactsOperation.registerMatchListener(this);
        getListView().setOnCreateContextMenuListener(this);
        // Row widgets post their actions as messages to mFriendListItemHandler.
        getAdapter().setListItemHandler(mFriendListItemHandler);

        // The pending new-friend notification is cleared because the friend list is now on screen.
        NotificationProxy.getInstance(getActivity())
                .deleteNotificationByRelativeKey(GTMessage.SubType.NEW_FRIEND.getInt() ,"");
    }

    private void toChangeFriendNameFragment(FriendModel friend) {
        ChangeFriendNameFragment changeFriendNameFragment = new ChangeFriendNameFragment(friend);
        FragmentTransaction fragmenttransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmenttransaction.replace(R.id.fragment_container, changeFriendNameFragment);
        fragmenttransaction.addToBackStack("ChangeFriendNameFragment");
        // commitAllowingStateLoss lets the switch happen even after the activity has saved its
        // state, at the cost of the change being lost if that state is restored.
        fragmenttransaction.commitAllowingStateLoss();

    }

    /**
     * The menu shown depends on status: friend_operation_menu_items for ADDED friends,
     * nofriend_operation_menu_items otherwise; a null friend shows nothing.
     */
    private void displayOperationDialog(FriendModel friend) {
        if (friend != null) {
            int menuResId;
            if (friend.getFriendStatus() == AgentElements.FriendStatus.ADDED) {
                menuResId = R.array.friend_operation_menu_items;
            } else {
                menuResId = R.array.nofriend_operation_menu_items;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());

            builder.setTitle("操作")
                    .setItems(menuResId, new dialogClickListener(friend)).show();
        }
    }

    private void toAddContact() {
        AddContactFragment addcontactfragment = new AddContactFragment();
        FragmentTransaction fragmenttransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmenttransaction.addToBackStack("friendslistfragment");
        fragmenttransaction.replace(R.id.fragment_container, addcontactfragment);
        fragmenttransaction.commitAllowingStateLoss();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return false;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Resets the alphabet scroll bar as soon as the user starts dragging the pager.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            getAlphabetScrollBar().reset();
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so callbacks from FriendProxy
     * post here to do UI work on that thread.
     */
    private final Handler mFriendListItemHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            FriendModel friend = null;
            switch (msg.what) {
                // new message icon clicked
                case 1:
                    onNewMessageIconClicked((Integer) msg.obj);
                    break;

                // accept a pending friend request
                case 1001:
                    // The dialog is shown before the request goes out; MSG_SEND_REQUEST_SUCCESS or
                    // MSG_SEND_REQUEST_FAIL hides it again.
                    showProgressDialog();
                    String systemUid = (String) msg.obj;
                    acceptFriendRequest(systemUid);
                    break;

                // open the profile of the item at msg.arg1
                case 1002:
                    int position = msg.arg1;
                    // arg1 is used as an adapter index directly, with no header offset subtracted.
                    friend = getAdapter().getFriendModel(position);
                    addFriendRequest(friend);
                    break;

                case DISPLAY_CONTACTS:{
                    mDisplayContactLayout.setVisibility(View.VISIBLE);
                    break;
                }

                case MSG_SEND_REQUEST_SUCCESS:
                    hideProgressDialog();
                    break;

                // A failed accept toasts first and then hides the dialog.
                case MSG_SEND_REQUEST_FAIL:
                    DialogUtil.toast(getActivity(), "请求发送失败");
                    hideProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    public void onNewMessageIconClicked(int position) {
        hideSoftKeyboard();
    }

    /**
     * position is a ListView position that counts headers. Position 0 with a city-contact header
     * does nothing but still consumes the long press; without it, adapter item 0 is used.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        if (position == 0) { // first item: city contacts header, if present
            if (!mHaveCityContact) {
                FriendModel friend = getAdapter().getFriendModel(0);
                displayOperationDialog(friend);
            }
        } else { // click others
            int headerItemsNumbers = getListView().getHeaderViewsCount();
            // reset the position index
            position = position - headerItemsNumbers;
            FriendModel friend = getAdapter().getFriendModel(position);
            displayOperationDialog(friend);
        }
        // Returning true consumes the long press so no regular click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        super.onItemClick(parent, view, position, id);
        FriendModel friend;

        // Position 0 opens city contacts when that header is present; otherwise it is taken as
        // adapter item 0.
        if (position == 0) { // first item: city contacts header, if present
            if (mHaveCityContact) {
                startCityContacts();
            } else {
                friend = getAdapter().getFriendModel(0);
                viewFriend(friend);
            }
        } else { // click others
            int headerItemsNumbers = getListView().getHeaderViewsCount();
            // reset the position index
            position = position - headerItemsNumbers;
            friend = getAdapter().getFriendModel(position);
            viewFriend(friend);
        }

    }

    private void viewFriend(FriendModel friend) {
        // The profile screen is opened with the friend's number and current status.
        FriendProfileFragment friendProfileFragment = new FriendProfileFragment(friend.getMsisdn(), friend.getFriendStatus());
        FragmentTransaction fragmenttransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmenttransaction.addToBackStack("friendprofilefragment");
        fragmenttransaction.replace(R.id.fragment_container, friendProfileFragment);
        fragmenttransaction.commitAllowingStateLoss();
    }

    private void viewNewFriend() {
        PendingFriendsListFragment pendingFriendsListFragment = new PendingFriendsListFragment();
        FragmentTransaction fragmenttransaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        fragmenttransaction.addToBackStack("friendslistfragment");
        fragmenttransaction.replace(R.id.fragment_container,
                pendingFriendsListFragment);
        fragmenttransaction.commitAllowingStateLoss();
    }

    private void hideKeyboard() {
        InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View et = getActivity().getCurrentFocus();
        if (et != null) {
            inputmanger.hideSoftInputFromWindow(et.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Handles lookup results on the main thread; each terminal case hides the dialog that
     * UPLOADING showed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HAVE_FRIEND: {
                    hideProgressDialog();
                    // A local friend match skips the server and opens the profile of the single
                    // entry stored in mMatchFriend.
                    startSingleContactFragment();
                    break;
                }
                // Both not-found codes show the same toast.
                case NO_CONTACTS_LOCAL:
                    hideProgressDialog();
                    DialogUtil.toast(getActivity(), "用户不存在");
                    break;

                case NO_CONTACTS_SERVER:
                    hideProgressDialog();
                    DialogUtil.toast(getActivity(), "用户不存在");
                    break;

                case FOUND_CONTACTS:
                    // Other screens' searches reach this listener too; only this tab's own search,
                    // which shows the progress dialog, opens a profile here.
                    if (pd == null || !pd.isShowing())
                        break;
                    hideProgressDialog();
                    if (mMatchFriend != null && mMatchFriend.size() > 0) {
                        startSingleContactFragment();
                    }
                    break;

                // Any failure reported through onError ends here with a generic retry toast.
                case FOUND_CONTACT_ERROR:
                    hideProgressDialog();
                    DialogUtil.toast(getActivity(), "错误，请稍后再试！");
                    break;

                case UPLOADING:
                    showProgressDialog();
                default:
                    break;
            }
        }
    };

    /**
     * Called by ContactsOperation when a search finishes. A null or empty list reports "user does
     * not exist" through mHandler; a non-empty list is stored in mMatchFriend and FOUND_CONTACTS
     * is sent.
     */
    public void onMatched(ArrayList<FriendModel> matchedFriends) {

        if (matchedFriends == null) {
            // Results go through mHandler so dialog and fragment work happens on its thread,
            // whatever thread ContactsOperation calls from.
            mHandler.sendEmptyMessage(NO_CONTACTS_SERVER);
            return;
        }

        if (matchedFriends.isEmpty()) {
            mHandler.sendEmptyMessage(NO_CONTACTS_SERVER);
        } else {
            mMatchFriend = matchedFriends;
            mHandler.sendEmptyMessage(FOUND_CONTACTS);
        }
    }

    /**
     * Every reason code is reported the same way.
     */
    public void onError(int reason) {
        mHandler.sendEmptyMessage(FOUND_CONTACT_ERROR);
    }


    private void startSingleContactFragment() {
        // Needs a non-empty mMatchFriend; the callers make sure of it, since HAVE_FRIEND stores a
        // one-element list and FOUND_CONTACTS checks the size first.
        FriendProfileFragment friendProfileFragment = new FriendProfileFragment(mMatchFriend.get(0).getMsisdn(), mMatchFriend.get(0).getFriendStatus());
        FragmentTransaction fragmenttransaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        fragmenttransaction.addToBackStack("friendprofilefragment");
        fragmenttransaction.replace(R.id.fragment_container,
                friendProfileFragment);
        fragmenttransaction.commitAllowingStateLoss();

    }

    private void startPhoneBookList() {
        PhoneBookListFragment tphoneFragment = new PhoneBookListFragment();
        FragmentTransaction fragmenttransaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        fragmenttransaction.addToBackStack("addcontactfragment");
        fragmenttransaction.replace(R.id.fragment_container,
                tphoneFragment);
        fragmenttransaction.commitAllowingStateLoss();

    }


    /**
     * Rejects empty input with a toast and returns false; otherwise starts a lookup and returns
     * true. Known friends are matched locally first, and only unknown input goes to the server
     * through newInviteByMobileOrCocode, whose answer returns via onMatched or onError.
     */
    private boolean validateInputStr(String mobileOrcocode) {

        if (TextUtils.isEmpty(mobileOrcocode)) {
            String errorMsg = String.format("%s不能为空", "电话号码");
            DialogUtil.toast(getActivity(), errorMsg);
            return false;
        }

        // Sent as a message rather than shown directly. For a local match, UPLOADING and then
        // HAVE_FRIEND are queued in order, so the dialog is shown and then hidden before the
        // profile opens.
        mHandler.sendEmptyMessage(UPLOADING);

        FriendModel friend = mFriendsManager.checkIsFriend(mobileOrcocode);
        if (friend != null) {
            ArrayList<FriendModel> friendlist = new ArrayList<FriendModel>();
            friendlist.add(friend);
            // The match is stored before HAVE_FRIEND is sent because startSingleContactFragment
            // reads it when the message is handled.
            mMatchFriend = friendlist;
            mHandler.sendEmptyMessage(HAVE_FRIEND);

        } else {

            mContactsOperation.newInviteByMobileOrCocode(mobileOrcocode);
        }

        return true;
    }

    private void startCityContacts() {
        Intent cityServices = new Intent(getActivity(), CityContactActivity.class);
        // invoke_source 1 asks CityContactActivity for the contacts entry; startCityServices
        // passes 2 for the services entry.
        cityServices.putExtra("invoke_source", 1);
        startActivity(cityServices);
    }

    private void startCityServices() {
        Intent cityServices = new Intent(getActivity(), CityContactActivity.class);
        cityServices.putExtra("invoke_source", 2);
        startActivity(cityServices);
    }

    private void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Created on first use; unlike the one built in deleteFriend, this path does not call
     * setCancelable(false), so a dialog first created here can be dismissed with the back key.
     */
    private void showProgressDialog() {
        if(pd == null){
            pd = new ProgressDialog(getActivity());
        }
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        pd.setContentView(R.layout.progress);
    }

    /**
     * Shows the friends' unread count and hides the badge when the count is zero.
     */
    private void updateUnreadCount() {
        int friendUnReadCount = mFriendsManager.getFriendsUnReadCount();
        unreadCount.setText(String.valueOf(friendUnReadCount));
        if (friendUnReadCount > 0) {
            unreadCount.setVisibility(View.VISIBLE);
        } else {
            unreadCount.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stored matches are cleared, and the listener removed, so no later lookup result is
        // delivered to this destroyed fragment.
        if (mMatchFriend != null) {
            mMatchFriend.clear();
        }
        mContactsOperation.unregisterMatchListener(this);
    }

    private void refreshFriendList() {
        if (getActivity()!=null) {
            // Asks loader 0 to reload the list; nothing happens when the fragment is detached or
            // that loader does not exist.
            Loader mLoader = getLoaderManager().getLoader(0);
            if (mLoader != null) {
                mLoader.onContentChanged();
            }
        }
    }

    private void addFriendRequest(FriendModel friend) {
        FriendProfileFragment friendProfileFragment = new FriendProfileFragment(friend.getMsisdn(), friend.getFriendStatus());
        FragmentTransaction fragmenttransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmenttransaction.addToBackStack("friendprofilefragment");
        fragmenttransaction.replace(R.id.fragment_container, friendProfileFragment);
        fragmenttransaction.commitAllowingStateLoss();
    }


    /**
     * Accepts a pending request: the friend is looked up by system user id in the local database,
     * and an unknown id posts MSG_SEND_REQUEST_FAIL right away. Otherwise updateFriendStatus is
     * sent with status "1"; on success the friend row and the matching contact row are updated and
     * the list is reloaded.
     */
    private void acceptFriendRequest(String systemUid) {
        FriendsDbAdapter adapter = FriendsDbAdapter.getInstance(getActivity());
        FriendModel friend = adapter.getFriendBySystemUid(systemUid);
        if (friend != null) {
            ProfileModel userProfile = AccountListCache
                    .getInstance(getActivity()).getActiveProfile();
            if (userProfile != null) {
                String myNumber = userProfile.getMsisdn();
                String myName = userProfile.getNickName();
                if (!myNumber.isEmpty() && friend != null) {
                    currentFriend = friend;
                    FriendProxy friendProxy = mFriendsManager.getFriendProxy();
                    // The friend's number goes to the server along with the user's own number and
                    // nickname; the reply arrives through the callback below.
                    friendProxy.updateFriendStatus(myNumber, friend.getMsisdn(), "1", myName, "答应",
                            new FriendProxy.FriendProxyResponseCallback() {

                                @Override
                                public void onSuccess() {
                                    // The success message is sent first so the dialog is hidden
                                    // whatever happens in the database work that follows.
                                    mFriendListItemHandler.sendEmptyMessage(MSG_SEND_REQUEST_SUCCESS);
                                    if (currentFriend != null) {
                                        // Marking the stored friend as ADDED and saving it moves
                                        // them out of the pending state in the local table.
                                        currentFriend.setFriendStatus(AgentElements.FriendStatus.ADDED);
                                        FriendsDbAdapter adapter = FriendsDbAdapter
                                                .getInstance(getActivity());
                                        adapter.updateFriend(currentFriend);
                                    }
                                    XmppProxy.getInstance(getActivity()).addUser("update", "update", "update");

                                    ContactsDbAdapter contactsDbAdapter = ContactsDbAdapter.getInstance(getActivity());
                                    if (contactsDbAdapter != null) {
                                        if (!friend.getMsisdn().isEmpty()) {
                                            ContactModel contactModel = contactsDbAdapter.getSingleContact(friend.getMsisdn());
                                            if (contactModel != null) {
                                                // The matching phone-book contact, if any, is marked
                                                // as a friend with isUser set to 0.
                                                contactModel.setIsUser(0);
                                                contactModel.setIsFriend(1);
                                                contactsDbAdapter.updateContact(contactModel);
                                            }
                                        }
                                    }

                                    // Reloading the list makes the accepted friend's row show
                                    // their new status.
                                    refreshFriendList();

                                }

                                @Override
                                public void onError(int errorCode) {
                                    // Any error code from the server is reported the same way, as
                                    // a failed send.
                                    mFriendListItemHandler.sendEmptyMessage(MSG_SEND_REQUEST_FAIL);
                                }
                            });
                }

            }
        } else {
            mFriendListItemHandler.sendEmptyMessage(MSG_SEND_REQUEST_FAIL);
        }
    }

    @Override
    public String getUmsAgentPageName() {
        return "好友";
    }
}
