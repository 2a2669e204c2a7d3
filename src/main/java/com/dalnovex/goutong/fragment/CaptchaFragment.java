/*
 * Runs the SMS verification-code screen and the server calls around it. When the view is created
 * it asks the server to send a code to AppContext.registName, unless a send has already succeeded,
 * and looks up the number's area so SplashActivity can show it. A successful send disables the
 * resend button and starts a 60-second VerifyCountDownTimer. Each tick stores the time left in
 * remainMills, so onStop can cancel the timer and onStart can resume it. The Next button becomes
 * usable once the field holds text, and it submits the code through one of two requests chosen by
 * AppContext.isPhoneRegist.
 */
package com.dalnovex.goutong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.db.dao.AreaTableDao;
import com.dalnovex.goutong.model.MsgCode;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号码注册时的验证码界面和修改密码的时候输入验证码界面
 * 
 */
public class CaptchaFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "CaptchaFragment";

    private LayoutInflater mInflater;

    /**
     * Root of the inflated layout; findView looks up every child through it, so onCreateView must
     * have run before findView.
     */
    private LinearLayout ll;

    public LinearLayout llMainContainer;// 主布局

    public LinearLayout llTitlebar;// 顶部布局

    public TextView tvTitle;// 顶部标题

    public NumButton btn_topleft;// 顶部左边按钮

    public NumButton btn_topright;// 顶部右边按钮

    private TextView tvMessage;

    private EditText etCaptcha;

    private TextView btnGetCaptcha;

    private Button btnNext;

    private AreaTableDao dao;

    /**
     * Set only in the send callback; onCreateView checks it so that recreating the view after a
     * successful send does not request another code.
     */
    private boolean hasGaptcha = false;

    /**
     * Copied from AppContext.isPhoneRegist in onCreateView and used for the business type, notice
     * text and page name; confirmCaptcha reads AppContext.isPhoneRegist directly instead.
     */
    private boolean isPhoneRegist = false;

    /**
     * Updated only while etCaptcha has focus, and it decides whether Next is clickable.
     */
    private boolean isPhoneNumOk = false;// 验证码是否已输入

    private String noticeMessage;

    /**
     * 60000 ms; with the 1000 ms interval used below, the button counts down in one-second steps
     * before it re-enables.
     */
    private static final long totalMills = 60 * 1000;

    /**
     * Replaced on every successful send and on every resumed start; each path that leaves the
     * screen cancels it first.
     */
    private VerifyCountDownTimer countDownTimer;

    /**
     * Starts at the full length and is overwritten by every tick, so onStart can resume from the
     * last value seen.
     */
    private long remainMills = totalMills;// 计时器剩余时长

    private Gson gson = new Gson();

    /**
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        dao = AreaTableDao.getInstance(mContext);
        isPhoneRegist = AppContext.isPhoneRegist;
        /* 通过布局文件导出视图  */
        ll = (LinearLayout) inflater.inflate(R.layout.captcha_fragment,
                container, false);
        // 进入该画面直接获取验证码
        if (!hasGaptcha) {
            // The request runs before findView, so the button views may not be bound yet when it
            // starts.
            GetCaptcha();
        }
        // The area lookup runs on every view creation, whether or not a code was already sent.
        GetAreaCode();
        return ll;
    }

    // 根据电话号码获取地区代码
    private void GetAreaCode() {
        // Gson turns this map into a JSON object with the single key PHONE_NUM.
        Map<String, String> codeResponse = new HashMap<String, String>();
        // 根据电话号码获取地区名称
        codeResponse.put("PHONE_NUM", AppContext.registName);
        RemotePostService servicehd = new RemotePostService(mContext,
                new RemotePostService.IPostTask() {

                    @Override
                    public void callBack(String fromJson, String bizContent) {
                        try {
                            JSONObject jsonObject = new JSONObject(fromJson);
                            String rtnCode = jsonObject.getString("rtnCode");
                            String rtnMsg = jsonObject.getString("rtnMsg");
                            // Any return code other than "000000" leaves the area unchanged.
                            if ("000000".equals(rtnCode)) {
                                // 成功，bizContent 中带有 city_code
                                JSONObject jsonbody = new JSONObject(
                                        bizContent);
                                // The integer city_code is the key for the local area table lookup
                                // that yields the display name.
                                int area_code = jsonbody.getInt("city_code");
                                String areaName = dao.queryAreaNameBycode(area_code);
                                // The response can arrive after the fragment is detached, hence
                                // the null check; the cast requires the host to be SplashActivity.
                                if (getActivity() != null) ((SplashActivity) getActivity()).setArea(
                                        areaName, area_code);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, false);
        // This lookup uses the basic URL, while sending and verifying codes use the verify URL.
        servicehd.execute(GTServerConfig.getBasicUrl(), "CW0138", "{}",
                gson.toJson(codeResponse));
    }

    private void GetCaptcha() {
        String name = AppContext.registName;
        MsgCode msgCode = new MsgCode();
        if (isPhoneRegist) {
        	// The flag true gives business type "02", and false gives "01".
        	msgCode.BUSINESS_TYPE = "02";
        } else {
        	msgCode.BUSINESS_TYPE = "01";// 注册发送验证码的业务类型为01,修改密码时为02
        }
        msgCode.PHONE_NUM = name;
        // This validity value goes to the server and is separate from the local 60-second resend
        // countdown.
        msgCode.VALID = "10";// 验证码有效时间

        TelephonyManager tm = (TelephonyManager) mContext
        		.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId requires the phone-state permission; without it the platform throws a
        // SecurityException.
        msgCode.CLIENT_ID = tm.getDeviceId();

        getMsgCode(msgCode);
    }

    /*
     * 用户输入验证码提交
     */
    private void confirmCaptcha() {
        String name = AppContext.registName;
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("PHONE_NUM", name);
            jsonRequest.put("VCODE", etCaptcha.getText().toString());
            // The typed code is kept in AppContext.vcode as well as in the request.
            AppContext.vcode = etCaptcha.getText().toString();// 保存验证码
            if (AppContext.isPhoneRegist) {// 修改密码发送用户名、验证码和新密码
            	// The password is SHA-1 digested before sending, and the same digest is stored in
            	// preferences and used for the XMPP login.
            	String password = SHA1.getDigestOfString(AppContext.registPsw.getBytes());
            	jsonRequest.put("PASSWORD", password);
            	RemotePostService servicehd = new RemotePostService(mContext,
                        new RemotePostService.IPostTask() {

                            @Override
                            public void callBack(String fromJson, String bizContent) {
                                try {
                                	JSONObject jsonObject = new JSONObject(fromJson);
                                	String rtnCode = jsonObject.getString("rtnCode");
                                	String rtnMsg = jsonObject.getString("rtnMsg");
                                	if ("000000".equals(rtnCode)) {
                                        // Success needs both rtnCode "000000" and a bizContent of
                                        // exactly "true"; any other combination shows a toast.
                                        if ("true".equals(bizContent)) {
                                        	SpUtils.putValueToSp(mContext, "account", AppContext.registName);
                                        	// Account and digest are saved before login; the login
                                        	// call casts mContext, so the host must be
                                        	// SplashActivity.
                                        	SpUtils.putValueToSp(mContext, "psw", password);
                                        	((SplashActivity) mContext).xmppLogin(AppContext.registName, password);
                                        }else {
                                        	DialogUtil.toast(mContext, "修改密码失败");
										}
									} else {
										DialogUtil.toast(mContext, rtnMsg);
									}
                                } catch (JSONException e) {
                                    // A malformed response is reported to the user as the literal
                                    // text "network_error".
                                    DialogUtil.toast(mContext, "network_error");
                                    e.printStackTrace();
                                }
                            }

                        }, false, false, 0);
                servicehd.execute(GTServerConfig.getBasicUrl(), "CW0132",
                        "{}", jsonRequest.toString());
			} else {// 注册只发送用户名和验证码
				// The registration branch always sends business type "01" with only the phone
				// number and the code.
				jsonRequest.put("BUSINESS_TYPE", "01");
				RemotePostService service = new RemotePostService(mContext,
	                    new RemotePostService.IPostTask() {
	                        @Override
	                        public void callBack(String fromJson, String bizContent) {
	                            Log.d("b619reg", "验证码 注册 提交 返回："+bizContent);
	                            // The callback never parses fromJson, so any bizContent other than
	                            // "true", server errors included, shows "验证码错误".
	                            if ("true".equals(bizContent)) {
	                                toNicknameFragment();
	                            } else {
	                                DialogUtil.toast(mContext, "验证码错误");
	                            }
	                        }
	
	                    });
	            service.execute(GTServerConfig.getVerifyUrl(), "CW0003", "{}",
	                    jsonRequest.toString());
			}
            
        } catch (JSONException e) {
        	Log.d("b619reg", "验证码 注册 提交 异常 返回："+e);
            e.printStackTrace();
        }
    }

    /*
     * 获取验证码 @param msgCode msgCode
     */
    private void getMsgCode(MsgCode msgCode) {
        // The callback does not inspect the response: whenever it runs, it shows the sent toast
        // and sets hasGaptcha.
        RemotePostService servicehd = new RemotePostService(mContext,
                new RemotePostService.IPostTask() {

                    @Override
                    public void callBack(String jsonResultStr, String bizContent) {
                        DialogUtil.toast(mContext, "验证码已发送，请注意查收");
                        hasGaptcha = true;
                        // hasGaptcha is already set before this check, so a detached fragment
                        // still counts the code as sent.
                        if (getActivity() == null) {
                            return;
                        }

                        // 获取验证码之后，禁用该按钮，并启动计时器
                        btnGetCaptcha.setEnabled(false);
                        btnGetCaptcha.setTextColor(getResources().getColor(
                                R.color.white));
                        btnGetCaptcha
                                .setBackgroundColor(getResources().getColor(
                                        R.color.black));
                        // The button stays disabled until onFinish, so while one countdown runs
                        // the user cannot start another.
                        countDownTimer = new VerifyCountDownTimer(
                                totalMills, 1000);
                        countDownTimer.start();
                    }
                });

        servicehd.execute(GTServerConfig.getVerifyUrl(), "CW0001", "{}",
                gson.toJson(msgCode));

    }

    /**
     * An inner class, so it reads and writes the outer fragment's timer, button and remainMills
     * directly.
     */
    class VerifyCountDownTimer extends CountDownTimer {
        /*
         * @param millisInFuture 总时长
         * 
         * 
         * @param countDownInterval 计时间隔
         */
        public VerifyCountDownTimer(long millisInFuture,
                long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // countDownTimer refers to this timer here, and the cancel leaves it inactive before
            // the button is reset.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (btnGetCaptcha != null) {
                resetGetVerifyCodeButton();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Saved so that onStart can resume from here after a stop.
            remainMills = millisUntilFinished;
            if (btnGetCaptcha != null) {
                // Integer division truncates the seconds; for example 45300 ms shows "重新获取(45)".
                btnGetCaptcha.setText("重新获取(" + millisUntilFinished
                        / 1000 + ")");
            }
        }

    }

    // 验证码界面的监听处理
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The flag changes only while the field has focus, and the button state below is then
            // refreshed from the current flag.
            if (etCaptcha.isFocused()) {
                if (s.length() > 0) {
                    isPhoneNumOk = true;
                } else {
                    isPhoneNumOk = false;
                }
            }

            if (isPhoneNumOk) {
                btnNext.setClickable(true);
                btnNext.setBackgroundResource(R.drawable.btn_login);
            } else {
                btnNext.setClickable(false);
                btnNext.setBackgroundResource(R.drawable.btn_login_disable);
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

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast assumes the listener is attached to EditText views only; here that is
            // etCaptcha.
            EditText et = (EditText) v;
            if (!hasFocus) {
                // 输入框失去焦点时，从tag中恢复提示文字
                et.setHint(et.getTag().toString());
            } else {
                // 输入框获得焦点时，把提示文字保存到tag中并清空提示
                et.setTag(et.getHint().toString());
                // The hint was saved to the tag just before this, so the tag always has a value
                // when focus is lost, as long as focus came first.
                et.setHint("");
            }
        }
    };

    /*
     * 绑定控件及查找
     */
    @Override
    protected void findView() {
        /* 顶部布局*/
        llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);

        /* 顶部标题，在布局文件中定义在header */
        tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
        // The title bar is reused: the title is fixed, the left button becomes a back button and
        // the right button is hidden.
        tvTitle.setText("验证码");

        /* 顶部左按钮，设置返回*/
        btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
        btn_topleft.setText("");
        btn_topleft.setVisibility(View.VISIBLE);
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        /* 顶部右按钮 */
        btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
        btn_topright.setVisibility(View.GONE);

        // 顶部信息
        tvMessage = (TextView) ll.findViewById(R.id.tvMessage);
        String mobile = AppContext.registName;
        String middle = mobile.substring(3, 7);
        // Masks digits 4 to 7, e.g. "13812345678" becomes "138****5678"; registName needs at least
        // seven characters, or substring throws.
        String mobileNo = mobile.substring(0, 3) + "****" + mobile.substring(7);
        // The flag picks which notice string receives the masked number.
        if (isPhoneRegist) {
            noticeMessage = getResources().getString(
                    R.string.captchechangepsw, mobileNo);// 修改密码验证码提示语句
        } else {
            noticeMessage = getResources().getString(R.string.captcheString,
                    mobileNo);// 手机注册验证码提示语句
        }
        tvMessage.setText(noticeMessage);// 设置验证码提示语句

        // 输入框
        etCaptcha = (EditText) ll.findViewById(R.id.etCaptcha);
        etCaptcha.setOnFocusChangeListener(focusListener);

        // 获取验证码
        btnGetCaptcha = (TextView) ll.findViewById(R.id.btnGetCaptcha);

        // 下一步
        btnNext = (Button) ll.findViewById(R.id.btnNext);

    }

    /**
     * A page name is returned only when isPhoneRegist is true, and null otherwise.
     */
    @Override
    public String getUmsAgentPageName() {
        if (isPhoneRegist) {
            return "注册_验证码";
        } else {
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnGetCaptcha:
                // The button is disabled during a countdown, so a resend can be clicked only after
                // onFinish.
                GetCaptcha(); // 获取验证码

                break;
            case R.id.btnNext:// 下一步
                /*
                 * 通过强制隐藏输入法
                 */
                UIUtil.hideSoftInput(mContext, etCaptcha);
                // The soft keyboard is hidden first, then the typed code is submitted.
                confirmCaptcha(); // 输入验证码之后提交

                break;
            case R.id.btn_topleft:// 返回
                // The timer is cancelled before leaving so it does not keep ticking against views
                // that are gone.
                if(countDownTimer != null){
                    countDownTimer.cancel();
                }
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            default:
                break;
        }

    }

    /*
     * 设置监听
     */
    @Override
    protected void setListener() {
        // This uses the fields bound in findView, so findView must have run first.
        etCaptcha.addTextChangedListener(watcher);
        btnGetCaptcha.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btn_topleft.setOnClickListener(this);
    }

    /**
     * 启动下一个画面
     */
    private void toNicknameFragment() {
        // The countdown stops because this screen is being replaced.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    	NicknameFragment nextFragment = new NicknameFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The back stack entry lets the back key return to this screen from the nickname step.
        transaction.addToBackStack("registfragment");
        transaction.replace(R.id.llMain, nextFragment);
        // This runs from a network callback that may arrive after state is saved, so a state-loss
        // commit is used rather than commit.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 重新获取验证码按钮的状态
     * 
     */
    private void resetGetVerifyCodeButton() {
        // Re-enables the button and switches it to the green resend look.
        btnGetCaptcha.setEnabled(true);
        btnGetCaptcha.setTextColor(getResources().getColor(R.color.white));
        btnGetCaptcha.setText("重新发送");//再次获取按钮文字修改
        btnGetCaptcha.setBackgroundColor(getResources()
                .getColor(R.color.bg_green));
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key.
        return false;
    }

    //页面重新显示时继续未完成的计时
	@Override
	public void onStart() {
		super.onStart();
		// An existing timer plus a disabled button means a countdown was running when stopped; it
		// restarts from remainMills, e.g. a stop at 32000 ms resumes as a 32-second countdown.
		if (countDownTimer != null && btnGetCaptcha != null && !btnGetCaptcha.isEnabled()) {
			countDownTimer.cancel();
			countDownTimer = new VerifyCountDownTimer(remainMills, 1000);
			countDownTimer.start();
		}
	}

    //当前页面停止时取消计时器
	@Override
	public void onStop() {
		// Cancelled so no ticks touch the views while stopped; remainMills keeps the last tick for
		// onStart.
		if(countDownTimer != null){
            countDownTimer.cancel();
        }
		super.onStop();
	}
}
