/*
 * First step of password recovery: the user enters a phone number, and the server is asked whether
 * that number is registered. The Next button is styled and made clickable only while the number
 * field has text, and a focus listener hides the field's hint while it is being typed in. Tapping
 * Next checks network availability, hides the keyboard and posts PHONE_NUM to service CW0133. If
 * the reply data contains "true", the number is stored in AppContext.registName and
 * NewPasswordFragment is swapped in; otherwise a not-registered toast is shown.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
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
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordFragment extends BaseFragment implements
        View.OnClickListener {
    public LinearLayout llMainContainer;
    public LinearLayout llTitlebar;
    public TextView tvTitle;
    public NumButton btn_topleft;
    public NumButton btn_topright;
    private Button btnNext;
    private EditText etPhoneNum;
    private static final String TAG = "ForgetPasswordFragment";
    private LayoutInflater mInflater;
    private LinearLayout ll;
    private Gson gson = new Gson();
    /**
     * Tracks whether the number field has text; it is updated only while that field has focus.
     */
    private boolean isPhoneNumOk = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        ll = (LinearLayout) inflater.inflate(
                R.layout.forgetpsw_fragment, container, false);
        return ll;
    }

    /**
     * 方法描述：创建id
     */
    protected void findView() {
        llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
        tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
        tvTitle.setText("忘记密码");
        btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
        // The left title button shows only the back drawable with no text, and the right one is
        // hidden.
        btn_topleft.setText("");
        btn_topleft
                .setBackgroundResource(R.drawable.btn_back);
        btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
        btn_topright.setVisibility(View.GONE);
        btnNext = (Button) ll
                .findViewById(R.id.btnNext);
        etPhoneNum = (EditText) ll.findViewById(R.id.etPhoneNum);
        // The hint swap is done by focusListener below.
        etPhoneNum.setOnFocusChangeListener(focusListener);
    }

    /**
     * 方法描述：创建监听器
     */
    protected void setListener() {
        etPhoneNum.addTextChangedListener(watcher);
        btnNext.setOnClickListener(this);
        btn_topleft.setOnClickListener(this);
    }

    @Override
    public String getUmsAgentPageName() {
        return "忘记密码";
    }
    /**
     * Hides the hint while the field is focused. On focus it moves the hint into the view's tag;
     * on blur it restores the hint from that tag. Restoring depends on the tag saved at focus
     * time, so a blur must follow a focus.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText et = (EditText) v;
            if (!hasFocus) {
                String tagString = et.getTag().toString();
                et.setHint(tagString);
            } else {
                String hintString = et.getHint().toString();
                et.setTag(hintString);
                et.setHint("");
            }
        }
    };

    /**
     * Re-evaluates the Next button on every edit to the number field.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // isPhoneNumOk changes only for edits made while the field is focused; any other edit
            // reuses the last value.
            if (etPhoneNum.isFocused()) {
                if (s.length() > 0) {
                    isPhoneNumOk = true;
                } else {
                    isPhoneNumOk = false;
                }
            }
            // For example, typing the first digit sets the flag true and switches to the enabled
            // btn_login background. Deleting back to empty switches to btn_login_disable and makes
            // the button unclickable.
            if (isPhoneNumOk) {
                // 按钮可点击
                btnNext.setClickable(true);
                btnNext
                        .setBackgroundResource(R.drawable.btn_login);
            } else {
                btnNext.setClickable(false);
                btnNext
                        .setBackgroundResource(R.drawable.btn_login_disable);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        // Never consumes key events.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_topleft:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.btnNext:
                // The length is checked again here, so an empty field does nothing even if the
                // button was left clickable.
                if(etPhoneNum.getText().length()>0){
                    if (!(((AppContext) getActivity().getApplicationContext())
                            .getNetworkAvailable())) {
                        DialogUtil.toast(
                                mContext,
                                "网络未连接，请稍后再试");
                        return;
                    }
                    // The keyboard is hidden before the request is sent.
                    UIUtil.hideSoftInput(mContext, etPhoneNum);
                    CheckPhoneNum();
                }
                break;
            default:
                break;
        }
    }

    private void toNewPassword() {
        // Called from the network callback, so it stops if the fragment no longer has an activity.
        if (getActivity() == null) {
            return;
        }
        // The number is kept in the static AppContext.registName, so it outlives this fragment.
        AppContext.registName = etPhoneNum.getText().toString();
        NewPasswordFragment nextFregment = new NewPasswordFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("forgetpassword");
        // Replaces the llMain container; the back stack entry lets Back return to this screen.
        ft.replace(R.id.llMain, nextFregment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Sends the entered text as PHONE_NUM without trimming or format checks.
     */
    public void CheckPhoneNum() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("PHONE_NUM", etPhoneNum.getText().toString());

        RemotePostService postService = new RemotePostService(mContext,
                new RemotePostService.IPostTask() {

                    @Override
                    public void callBack(String result, String data) {
                        LogUtil.log(TAG, data);
                        // Substring test on the raw data: any reply containing "true" is treated
                        // as a registered number.
                        if (data.contains("true")) {
                            toNewPassword();
                        } else {
                            DialogUtil.toast(mContext, "手机号尚未注册");
                        }
                    }

                });
        postService.execute(GTServerConfig.getBasicUrl(),
                "CW0133", "{}", gson.toJson(params));
    }
}
