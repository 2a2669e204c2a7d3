/*
 * Runs the reset-password screen for the account in AppContext.appContext.registName. When the
 * view is first created it requests a verification code; the user then types the code and a new
 * password and submits them. Both server calls go through RemotePostService with a callback. After
 * a code request returns, the resend button is disabled and a 60-second VerifyCountDownTimer shows
 * the time left each second, then re-enables the button. A shared TextWatcher enables the submit
 * button only while both fields hold text, and a successful reset stores the new password's SHA-1
 * digest and passes it to the host activity's xmppLogin.
 */
package com.dalnovex.goutong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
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
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.model.MsgCode;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "NewPasswordFragment";
	public LinearLayout llMainContainer;
	public LinearLayout llTitlebar;
	public NumButton btn_topleft;
	public NumButton btn_topright;
	public TextView tvTitle;
	private LinearLayout ll;
	private Button btnNext;
	private LayoutInflater mInflater;
	private TextView tvMessage;
	private Button btnGetCaptcha;
	private EditText etCaptcha;
	private EditText etNewPassword;
	private String noticeMessage;
	private VerifyCountDownTimer countDownTimer;
	/**
	 * Countdown length for the resend button, in milliseconds; getMsgCode pairs it with a 1000 ms
	 * tick.
	 */
	private static final long totalMills = 60 * 1000l;
	private Gson gson = new Gson();
	/**
	 * Set by the watcher from the focused field's text length; btnNext is enabled only while this
	 * and isNewPasswordOk are both true.
	 */
	private boolean isCaptchaOk;
	private boolean isNewPasswordOk;
	/**
	 * Set to true only in the code request's callback, so onCreateView asks for a code again if
	 * the view is recreated before any response arrived.
	 */
	private boolean hasGaptcha = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		ll = (LinearLayout) inflater.inflate(R.layout.newpassword_fragment, container,
				false);
		if(!hasGaptcha)
			GetCaptcha();
		return ll;
	}

	@Override
	protected void setListener() {
		btnNext.setOnClickListener(this);
		btnGetCaptcha.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
		etCaptcha.addTextChangedListener(watcher);
		etNewPassword.addTextChangedListener(watcher);
	}
	
	/**
	 * One watcher serves both fields. onTextChanged does not say which field changed, so focus
	 * picks the flag to update; text set into an unfocused field leaves both flags as they were.
	 */
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			if(etCaptcha.isFocused())
			{
				if(text.length() > 0)
					isCaptchaOk = true;
				else
					isCaptchaOk = false;
			}
			if(etNewPassword.isFocused())
			{
				if(text.length() > 0)
					isNewPasswordOk = true;
				else
					isNewPasswordOk = false;
			}

			if(isNewPasswordOk && isCaptchaOk)
			{
				btnNext.setClickable(true);
				btnNext.setBackgroundResource(R.drawable.btn_login);
			}
			else
			{
				// setClickable(false) blocks taps, and the disabled drawable shows that state.
				btnNext.setClickable(false);				
				btnNext.setBackgroundResource(R.drawable.btn_login_disable);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			
		}
	};
	
	@Override
	protected void findView() {
		llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("设置新密码");
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);
		btnNext = (Button) ll.findViewById(R.id.btnNext);
		tvMessage = (TextView) ll.findViewById(R.id.tvMessage);
		btnGetCaptcha = (Button) ll.findViewById(R.id.btnGetCaptcha);
		etCaptcha = (EditText) ll.findViewById(R.id.etCaptcha);
		etNewPassword = (EditText) ll.findViewById(R.id.etNewPassword);
		// Needs at least 7 characters or substring throws; for example 12345678901 becomes
		// 123****8901.
		String phoneNumber = AppContext.appContext.registName;
		// Mask the middle four digits of the phone number
		String phoneNumberHidden = phoneNumber.substring(0, 3) + "****"
				+ phoneNumber.substring(7);
		noticeMessage = getResources().getString(R.string.captcheString,
				phoneNumberHidden);
		tvMessage.setText(noticeMessage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGetCaptcha:
			GetCaptcha();
			break;
		case R.id.btnNext:
			// Cancelling here means onFinish never runs, so the resend button stays disabled with
			// its last countdown text.
			if(countDownTimer != null)
				countDownTimer.cancel();
			modifyPassword();
			break;
		case R.id.btn_topleft:
			if(countDownTimer != null)
				countDownTimer.cancel();
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
	 private void modifyPassword(){
	    	String account = AppContext.appContext.registName;
	    	String password = etNewPassword.getText().toString();
	    	JSONObject json = new JSONObject();
	    	try {
				json.put("PHONE_NUM", account);
				json.put("VCODE", etCaptcha.getText().toString());
				// Only the SHA-1 digest of the password's bytes in the platform default charset is
				// sent, never the plain text.
				json.put("PASSWORD", SHA1.getDigestOfString(password.getBytes()));
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			new RemotePostService(mContext, new RemotePostService.IPostTask() {
				@Override
				public void callBack(String result, String flag) {

					try {
						JSONObject json = new JSONObject(result);
						String retCode = json.getString("rtnCode");
						String retMsg = json.getString("rtnMsg");

						// Success needs both rtnCode 000000 and flag "true"; 000000 with any other
						// flag shows the wrong-code toast, and an unparsable result or a missing
						// key falls to the catch.
						if ("000000".equals(retCode)) {
							if ("true".equals(flag)) {
								SpUtils.putValueToSp(mContext, "account",
										AppContext.appContext.registName);
								String digest = SHA1.getDigestOfString(password.getBytes());
								SpUtils.putValueToSp(mContext, "psw", digest);
								// The psw key receives only the digest, while registPsw holds the
								// typed text.
								AppContext.appContext.registPsw = etNewPassword.getText().toString();
								// Throws ClassCastException unless the hosting context is a
								// SplashActivity.
								SplashActivity splashActivity = (SplashActivity)mContext;
								splashActivity.xmppLogin(AppContext.appContext.registName, digest);
							} else {
								DialogUtil.toast(mContext, "验证码错误");
							}
						} else {
							DialogUtil.toast(mContext, retMsg);
						}
					} catch (JSONException e) {
						DialogUtil.toast(mContext, "network_error");
						e.printStackTrace();
					}

				}
			}).execute(GTServerConfig.getBasicUrl(), "CW0132", "{}",
					json.toString());
	    }
	 /**
	  * Builds the code request from registName, fixed BUSINESS_TYPE and VALID values and the
	  * TelephonyManager device ID, which needs the READ_PHONE_STATE permission.
	  */
	 private void GetCaptcha(){
		 String account = AppContext.appContext.registName;
		 MsgCode msgCode = new MsgCode();
		 msgCode.BUSINESS_TYPE = "02";
		 msgCode.PHONE_NUM = account;
		 msgCode.VALID = "10";
		 String deviceId = ((TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		 msgCode.CLIENT_ID = deviceId;
		 getMsgCode(msgCode);
	 }
	 private void getMsgCode(MsgCode data) {
			new RemotePostService(mContext, new RemotePostService.IPostTask() {
				@Override
				public void callBack(String result, String flag) {
					// Runs the same steps whatever result and flag hold, and uses btnGetCaptcha,
					// so findView must have run before the response arrives.
					DialogUtil.toast(mContext, "验证码已发送，请注意查收");
					hasGaptcha = true;
					btnGetCaptcha.setEnabled(false);
					btnGetCaptcha.setTextColor(getResources().getColor(R.color.white));
					btnGetCaptcha.setBackgroundResource(R.drawable.border_corner_round_darkgray);
					countDownTimer = new VerifyCountDownTimer(totalMills, 1000);
					countDownTimer.start();
				}
			}).execute(GTServerConfig.getVerifyUrl(), "CW0001", "{}", gson
					.toJson(data));
		}

		/**
		 * Declared as an inner class so its callbacks can reach the fragment's btnGetCaptcha and
		 * countDownTimer.
		 */
		class VerifyCountDownTimer extends CountDownTimer {
			public VerifyCountDownTimer(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				resetGetVerifyCodeButton();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division drops the remainder; for example 42 500 ms left shows 重新获取(42).
				String content = "重新获取(" + (millisUntilFinished / 1000) + ")";
				btnGetCaptcha.setText(content);
			}

		}

		/**
		 * Restores the enabled green style so the user can request another code.
		 */
		private void resetGetVerifyCodeButton() {
			btnGetCaptcha.setEnabled(true);
			btnGetCaptcha.setTextColor(getResources().getColor(R.color.white));
			btnGetCaptcha.setText("重新发送");
			btnGetCaptcha.setBackgroundResource(R.drawable.border_corner_round_green);
		}
	@Override
	public void onDestroyView() {
		// Stops the timer so onTick and onFinish do not write to btnGetCaptcha after its view is
		// gone.
		if (countDownTimer != null)
			countDownTimer.cancel();
		super.onDestroyView();
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {

		// Returns false, so this fragment never reports a key as handled.
		return false;
	}

	@Override
	public String getUmsAgentPageName() {
		return "设置新密码";
	}

}
