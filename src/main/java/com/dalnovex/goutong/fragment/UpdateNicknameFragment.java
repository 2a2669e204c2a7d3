/*
 * Lets the user change the nickname of the active profile. onCreateView loads the active profile,
 * the database adapter and the network proxy, then inflates the layout. findView reads the root
 * view and the profile that onCreateView set, so it can only run after onCreateView. setListener
 * in turn uses buttons that findView looks up. Saving sends the typed name through the proxy. On
 * success the cached model is updated, written to the database, and a handler message closes the
 * screen by popping the back stack.
 */
package com.dalnovex.goutong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

public class UpdateNicknameFragment extends BaseFragment implements View.OnClickListener {
  private static final String TAG = "UpdateNicknameFragment";
  
  private String mNickName;
  private Gson gson = new Gson();
  private LayoutInflater mInflater;
  private EditText etNickName;
  private Button btnSave;
  private ProfileDbAdapter mProfileDbAdapter;
  private ProfileModel mProfileModel;
  private ProfileProxy mProfileProxy;
  public static final String EXTRA_KEY_NICKNAME="nick_name";
  
  /**
   * Its only job is to pop this fragment off the back stack, so the message's what value is
   * ignored and any message closes the screen. The null check covers the fragment having been
   * detached before the message is handled.
   */
  private final Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (getActivity() == null) {
        return;
      }
      getActivity().getSupportFragmentManager().popBackStack();
    }

  };

  private LinearLayout ll;

  public LinearLayout llTitlebar;
 
  public TextView tvTitle;
  public NumButton btn_topleft;
  public NumButton btn_topright;

  public LinearLayout llMainContainer;

  

  @Override
  protected void findView() {
    llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
    tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
    tvTitle.setText("更改昵称");
    btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
    btn_topleft.setText("");
    btn_topleft.setBackgroundResource(R.drawable.btn_back);
    btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
    btn_topright.setVisibility(View.GONE);
    
    etNickName=(EditText)ll.findViewById(R.id.etNickName);
    // The field is prefilled with the current nickname from the profile that onCreateView fetched
    // from AccountListCache.
    etNickName.setText(mProfileModel.getNickName());
    
    btnSave=(Button)ll.findViewById(R.id.btnSave);
  }
  
  @Override
  public String getUmsAgentPageName() {
    return null;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btnSave:
      // Only the trimmed text is checked, so whitespace-only input is rejected. The name sent at
      // the proxy call is the untrimmed text, so " Bob " is sent with its spaces.
      if (TextUtils.isEmpty(etNickName.getText().toString().trim())) {
        DialogUtil.toast(mContext, " 昵称不能为空");
      } else {
        UIUtil.hideSoftInput(getActivity(), etNickName);
        // The application context is taken now so that the database write in the callback does not
        // need getActivity, which can return null once the fragment is detached.
        final Context appContext = getActivity().getApplicationContext();
        mProfileProxy.changeNickName(mProfileModel.getSysUserId(), etNickName.getText().toString(), new ProfileProxy.ProfileProxyCallback() {
          
          // Does nothing. This screen reacts only to the no-argument onSuccess below.
          @Override
          public void onSuccess(Object result) {
            
          }
          
          @Override
          public void onSuccess() {
            // The name is read from the field again when the callback runs, so the stored value is
            // whatever the field holds at that moment.
            if (mProfileModel != null) {
              mProfileModel.setNickName(etNickName.getText().toString());
            }
            
            // The profile is persisted before the close message is posted, so the database already
            // holds the new name when the screen leaves.
            mProfileDbAdapter.insertOrUpdateProfile(appContext, mProfileModel);
            mHandler.sendEmptyMessage(0);
            
          }
          
          @Override
          public void onFailed(int errorCode) {
            // On failure the screen stays open with the typed text, so the user can retry. The
            // error code is not used.
            DialogUtil.toast(mContext, "修改昵称失败");
          }
        });
        
      }
      break;
      
    case R.id.btn_topleft:
      UIUtil.hideSoftInput(getActivity(), etNickName); 
      getActivity().getSupportFragmentManager().popBackStack();

      break;
    default:
      break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // These collaborators are fetched again each time the view is created. findView and onClick
    // depend on them.
    mProfileDbAdapter = ProfileDbAdapter.getInstance(getActivity());
    mProfileModel = AccountListCache.getInstance(getActivity().getApplicationContext()).getActiveProfile();
    mProfileProxy = new ProfileProxy(getActivity());
    mInflater=inflater;
    ll = (LinearLayout) inflater.inflate(
        R.layout.modify_nickname_layout,
        container, false);

    return ll;
  }

  /**
   * Always reports the key as not handled by this fragment.
   */
  @Override
  public boolean onkeyDown(int keyCode, KeyEvent event) {
    
    return false;
  }

  @Override
  protected void setListener() {
    
    btnSave.setOnClickListener(this);
    btn_topleft.setOnClickListener(this);
    etNickName.addTextChangedListener(new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the button's background changes between the enabled and disabled drawables. The
        // button stays clickable, so the empty check in onClick is what actually blocks an empty
        // name.
        if (s.toString().trim().length() > 0) {
          btnSave.setBackgroundResource(R.drawable.btn_login);
        } else {
          btnSave.setBackgroundResource(R.drawable.btn_login_disable);
        }
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      
      @Override
      public void afterTextChanged(Editable s) {

      }
    });

  }

}
