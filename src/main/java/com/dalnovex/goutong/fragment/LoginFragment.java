/*
 * Shows a login form and passes the entered username and a SHA-1 digest of the password to the
 * LoginFragmentListener set through setLoginListener. One TextWatcher on both fields tracks
 * whether each is non-empty and enables the login button only when both are, and a focus listener
 * hides each field's hint while that field has focus. Clicking login checks the network, hides the
 * keyboard and validates the fields. Register and forgot-password replace this fragment in
 * R.id.llMain and add it to the back stack, and analytics page tracking runs in onResume and
 * onPause.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.utils.UIUtil;
import com.wbtech.ums.UmsAgent;

public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private LayoutInflater mInflater;
    private RelativeLayout ll;

    private EditText et_username;
    private EditText et_password;

    private Button btn_register;
    private Button btn_login;
    private TextView tvForgetPassword;


    /**
     * Receives the login data; it must be set with setLoginListener before a valid login click,
     * because login() calls it without a check.
     */
    private LoginFragmentListener mListener;

    public static interface LoginFragmentListener {
        public void onLoginInfoEntered(String username, String pswd);
    }

    /**
     * Non-empty state of each field, kept by the watcher; the login button is enabled only when
     * both are true.
     */
    private boolean isUserNameOk = false;
    private boolean isPswOk = false;

    private static final String TAG = "LoginFragment";

    private String mUserAccount;

    public LoginFragment() {
    }

    /**
     * Account used to prefill the username field in findView.
     */
    public LoginFragment(String account) {
        mUserAccount = account;
    }

    /**
     * The hint is moved into the view tag when focus arrives and read back when focus leaves, so
     * the tag holds the hint only while the field has focus.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // 获得焦点时隐藏提示文字，失去焦点时恢复
            EditText et = (EditText) view;
            if (!hasFocus) {
                et.setHint(et.getTag().toString());
            } else {
                et.setTag(et.getHint().toString());
                et.setHint("");
            }
        }
    };

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The changed field is judged by focus: any change while the username field lacks
            // focus counts as the password.
            if (et_username.isFocused()) {
                if (s.length() > 0) {
                    isUserNameOk = true;
                } else {
                    isUserNameOk = false;
                }
            } else {
                if (s.length() > 0) {
                    isPswOk = true;
                } else {
                    isPswOk = false;
                }
            }

            // Clickability and background are reset on every keystroke in either field.
            if(isUserNameOk && isPswOk){
                btn_login.setClickable(true);
                btn_login.setBackgroundResource(R.drawable.btn_login);
            }else
            {
                btn_login.setClickable(false);
                btn_login.setBackgroundResource(R.drawable.btn_login_disable);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void findView() {
        et_username = (EditText) ll.findViewById(R.id.et_username);
        et_username.setOnFocusChangeListener(focusListener);

        // A prefilled account already counts as a valid username, so typing only a password
        // enables the login button.
        if (!TextUtils.isEmpty(mUserAccount)) {
            et_username.setText(mUserAccount);
            isUserNameOk = true;
        }

        et_password = (EditText) ll.findViewById(R.id.et_password);
        et_password.setOnFocusChangeListener(focusListener);
        btn_register = (Button) ll.findViewById(R.id.btn_register);
        btn_login = (Button) ll.findViewById(R.id.btn_login);
        tvForgetPassword = (TextView) ll.findViewById(R.id.tvForgetPassword);
    }

    @Override
    public String getUmsAgentPageName() {
        return "登陆页面";
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login) {
            // Without network only a toast is shown and no login is attempted.
            if(!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()){
                DialogUtil.toast(mContext,"网络未连接，请稍后再试");
            }else
            {
                UIUtil.hideSoftInput(mContext, et_password);
                UIUtil.hideSoftInput(mContext, et_username);
                login();
            }
        } else if (id == R.id.btn_register) {
            toRegist();
        } else if (id == R.id.tvForgetPassword) {
            toForgetPassword();
        }
    }

    /**
     * Checks both fields again before calling the listener, and passes the password only as the
     * SHA1 digest of its bytes in the platform default charset.
     */
    private void login() {
        String name = et_username.getText().toString();
        String pswd = et_password.getText().toString();

        if(TextUtils.isEmpty(name)){
            DialogUtil.toast(mContext, "请输入用户名");
        }else if(TextUtils.isEmpty(pswd)){
            DialogUtil.toast(mContext, "请输入密码");
        }else
        {
            mListener.onLoginInfoEntered(name, SHA1.getDigestOfString(pswd
                    .getBytes()));
        }
    }

    private void toForgetPassword() {
        ForgetPasswordFragment f = new ForgetPasswordFragment();
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        // Added to the back stack under "loginfragment", so Back returns to this form;
        // commitAllowingStateLoss lets the commit run even after state has been saved.
        transaction.addToBackStack("loginfragment");
        transaction.replace(R.id.llMain, f);
        transaction.commitAllowingStateLoss();
    }

    private void toRegist() {
        RegistFragment f = new RegistFragment();
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("loginfragment");
        transaction.replace(R.id.llMain, f);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        ll = (RelativeLayout) mInflater.inflate(R.layout.loginfragment, container,
                false);
        return ll;
    }

    @Override
    public void onPause() {
        super.onPause();
        UmsAgent.onPause(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        UmsAgent.onResume(mContext, "登陆界面");
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The same watcher instance serves both fields, which is why it relies on focus to tell them
     * apart.
     */
    @Override
    protected void setListener() {
        et_password.addTextChangedListener(watcher);
        et_username.addTextChangedListener(watcher);
        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);
    }

    public void setLoginListener(LoginFragmentListener listener) {
        mListener = listener;
    }

}
