/*
 * Lets the user edit the remark name shown for one friend, prefilled from the friend record, with
 * an option to copy in the name of a phone contact whose number matches the friend's. Tapping
 * confirm checks the network and the length, then changeNickname shows a non-cancelable progress
 * dialog and sends the change through FriendProxy under the active profile's number. The proxy
 * callback only posts a message code to a Handler. On success the Handler writes the friend to the
 * local friends database and pops the back stack; on failure it shows a toast. findView reads
 * friendModel, so friendModel must be set, either by the constructor or restored from the
 * arguments in onCreate, before findView runs.
 */
package com.dalnovex.goutong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.widget.NumButton;

/**
 * 备注名称编辑画面
 * 
 */
public class ChangeFriendNameFragment extends BaseFragment implements View.OnClickListener {

	/** 更新备注名称的信息  **/
	public static final int MSG_CHANGE_NICKNAME_SUCCESS = 1;
	/** 备注名称失败的信息  **/
    public static final int MSG_CHANGE_NICKNAME_FAIL = 2;
    /** 图层布局  **/
	private LayoutInflater mInflater;
	/** 图层布局  **/
	private LinearLayout ll;
	/** 顶部标题  **/
	public TextView tvTitle;
	/** 顶部左边按钮  **/
	public NumButton btn_topleft; 
	/** 顶部右边按钮  **/
	public NumButton btn_topright;
	/** 主好友数据对像  **/
	private FriendModel friendModel;
	
	/** 备注操作时的进度  **/
    private ProgressDialog pd;
    /** 备注名称  **/
    private EditText etNickName;
    /** 确定按钮  **/
    private Button SendOrAddButton;
    /** 通过通讯录设置备注的按钮  **/
    private Button set_nickname_by_contact;
    /**  存放匹配成功的号码**/
    private LinearLayout llFriendPhoneNum;
    /** 显示通讯录的姓名  **/
    private TextView display_contact_name;
    /**  存放匹配成功的联系人  **/
    private String contactName;
    /** 上传中布局  **/
    private LinearLayout mUploadingLayout;
    
    /* Friend操作对像 */
    FriendProxy mFriendProxy;
    
    /**
     * Android uses this no-argument constructor when it recreates the fragment; friendModel is
     * then null until onCreate reads it back from the arguments.
     */
    public ChangeFriendNameFragment() {
    }

    /** 画面初始化  **/
    public ChangeFriendNameFragment(FriendModel friendModel) {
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
    
    /**
     * 备注名称的操作成功与否
     */
    private Handler mFriendListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            // The no-argument Handler is bound to the looper of the thread that constructs the
            // fragment, so the database write and the UI work below run there and not in the proxy
            // callback.
            switch (msg.what) {
                //备注名称成功
                case MSG_CHANGE_NICKNAME_SUCCESS:
                	 /* 操作好友的SQLITE */
                    FriendsDbAdapter fda = FriendsDbAdapter.getInstance(getActivity());
                    fda.updateFriend(friendModel);
                    if(pd != null){
                    	 pd.dismiss();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                //备注名称失败
                case MSG_CHANGE_NICKNAME_FAIL:
                    if(pd != null){
                    	 pd.dismiss();
                    }
                    DialogUtil.toast(getActivity(), "设置备注名称失败，请稍后再试");
                    break;
            }
        }
    };
	
    /**
    * 通过服务器进行备注名称的更新
    * 
    * @param nameStr 好友名称数据
    */
    public void changeNickname(final String nameStr) {
     	// The dialog is created once and reused. One that is already showing is dismissed before
     	// show is called again, so repeated confirms do not stack dialogs.
     	if(pd == null){
        	pd = new ProgressDialog(mContext);
        	pd.setCanceledOnTouchOutside(false);
        	pd.setCancelable(false);
        }else{
        	pd.dismiss();
        }
        pd.show();
        // Replaces the dialog's default content with the progress layout once it is showing.
        pd.setContentView(R.layout.progress);
        
        ProfileModel ap = AccountListCache.getInstance(getActivity()).getActiveProfile();
        String userId;
        if(ap != null){
            userId = ap.getMsisdn();
            // An empty own number closes the dialog and returns silently, with no request and no
            // toast.
            if(userId.isEmpty()){
                pd.dismiss();
                return;
            }
            else{	
            	// Normally already created in onCreateView; this only covers a null proxy.
            	if(mFriendProxy == null){
            		mFriendProxy = new FriendProxy(mContext);
            	}
            	// Sends the user's own number, the friend's number and the new name.
            	mFriendProxy.changeFriendNickname(userId, friendModel.getMsisdn(), nameStr, new FriendProxy.FriendProxyResponseCallback() {
                    @Override       
                    public void onError(int error) {
                        mFriendListItemHandler.sendEmptyMessage(MSG_CHANGE_NICKNAME_FAIL);           
                    }                             
                    @Override           
                    public void onSuccess() {                
                        // The name is set on the shared friendModel before the success message is
                        // sent, so updateFriend in the Handler stores the new name.
                        friendModel.setNickName(nameStr);             
                        mFriendListItemHandler.sendEmptyMessage(MSG_CHANGE_NICKNAME_SUCCESS);                
                    }
                });
            }
        }else{
            // With no active profile the dialog is closed without a request or a message.
            pd.dismiss();
        }
    }
    
    /**
     * 隐藏键盘
     * @param act
     */
    protected void dismissSoftKeyboard(final Activity act) {
    	try {
    		// If no view has focus, getCurrentFocus returns null; the resulting exception is
    		// caught and only printed.
    		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
	/**
     * 查找布局控件
     * 
     */
	@Override
	protected void findView() {
		
		/* 顶部标题 */
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("备注");  
		
		/* 顶部左按钮 */
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);//返回设置
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		
		/* 顶部右按钮 */
		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		// The hidden button still gets this fragment as its listener in setListener, but onClick
		// has no case for it.
		btn_topright.setVisibility(View.GONE);//隐藏
		
		/* 匹配到通讯录号码时才显示的区域 */
		llFriendPhoneNum = (LinearLayout) ll.findViewById(R.id.llFriendPhoneNum);
        display_contact_name = (TextView) ll.findViewById(R.id.display_contact_name);
		set_nickname_by_contact = (Button) ll.findViewById(R.id.set_nickname_by_contact);
		set_nickname_by_contact.setOnClickListener(this);
		
		/* 填入备注名称 */
		etNickName = (EditText) ll.findViewById(R.id.etNickName);
		
		mUploadingLayout = (LinearLayout) ll.findViewById(R.id.uploading_contacts_layout);
		
		/* 确定按钮 */
		SendOrAddButton = (Button) ll.findViewById(R.id.send_or_add);
		
		/* 查询手机号码，若能匹配上，界面变换 */
		ContactsDbAdapter adp = ContactsDbAdapter.getInstance(mContext);
		// The lookup uses the friend's number. A match stores the contact name for the copy
		// button; no match hides that whole section, so contactName stays null.
		ContactModel nameMatchedContact = adp.getSingleContact(friendModel.getMsisdn());
		if (nameMatchedContact != null) {
            contactName = nameMatchedContact.getContactName();
            display_contact_name.setText(getActivity().getString(R.string.set_contact_name, nameMatchedContact.getContactName()));
            llFriendPhoneNum.setVisibility(View.VISIBLE);
        }else {
        	llFriendPhoneNum.setVisibility(View.GONE);
		}
		
		/* 添加信息 */
		setDataSource();
	}

	@Override
	public String getUmsAgentPageName() {
		// This page reports no page name.
		return null;
	}
	
	/**
	 * 点击处理
	 * @param v 控件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:// 返回
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.set_nickname_by_contact://通过通讯录，显示备注
			etNickName.setText(this.contactName); //备注填入通讯录
			break;
		case R.id.send_or_add://确定
			AppContext app = (AppContext) getActivity().getApplicationContext();
	        // Without a network the tap only shows a toast, and the keyboard stays open.
	        if(!app.getNetworkAvailable()){
	            DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");
	            break;
	        }
			String nickname = etNickName.getText().toString();//获取备注名称
			// length counts UTF-16 chars, so sixteen Chinese characters are accepted and a
			// seventeenth gives the toast with no request.
			if (nickname.length() > 16) {
                DialogUtil.toast(getActivity(), "备注名最大不能超过16字");
            } else if(nickname.isEmpty()){
                // Clearing the field sends the friend's own name, e.g. an empty box for a friend
                // named Li saves the remark "Li".
                changeNickname(friendModel.getFriendName());//备注为空时使用好友名称
            }else {
            	changeNickname(nickname);
            }
			// Runs after every length branch once the network check has passed, including the
			// too-long case.
			dismissSoftKeyboard(getActivity());//隐藏
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        // A new proxy is made each time the view is created, replacing any earlier one.
        mFriendProxy = new FriendProxy(getActivity());
		/* 通过布局文件导出视图 */
		mInflater = inflater;
		ll = (LinearLayout) inflater.inflate(R.layout.change_friend_name_fragment,container,false);
		return ll;
	}

    
    /*
     * 按下返回键时隐藏键盘
     */
	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
        	dismissSoftKeyboard(getActivity());
        }
		// Returns false in every case, so the back key is never reported as handled here.
		return false;
	}
	//添加到输入框
	public void setDataSource(){
		// Fills the box with the current remark, so confirming unchanged text sends the same name
		// again.
		etNickName.setText(friendModel.getNickName());
	}
	//结合监听
	@Override
	protected void setListener() {
		// All three buttons share this fragment's onClick. setListener uses the fields set in
		// findView, so findView must run first.
		SendOrAddButton.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
		btn_topright.setOnClickListener(this);
	}

}
