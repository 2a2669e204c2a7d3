/*
 * Runs the registration screen: a phone-number field, a password field and an agreement toggle,
 * with the register button styled as enabled only while both fields hold text and the agreement is
 * on. A click on it checks the network, validates the input, stores the trimmed name and password
 * in static AppContext fields and calls CW0133 with the phone number. The reply sets
 * AppContext.isPhoneRegist and moves on to CaptchaFragment in the same container, on the back
 * stack. One TextWatcher and one focus listener serve both fields.
 */
package com.dalnovex.goutong.fragment;

import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class RegistFragment extends BaseFragment implements View.OnClickListener,
		RemotePostService.IPostTask {
	private final static String TAG = "RegistFragment";
	public NumButton btn_topleft, btn_topright;
	public TextView tvTitle;
	public LinearLayout llTitlebar, llMainContainer;
	private Button btnRegister;
	private EditText etPassword, etUsername;
	private LayoutInflater mInflater;
	private LinearLayout ll;
	private boolean isUserNameOk = false;
	private boolean isPswOk = false;
	private boolean isAgreed = true;
	private ImageView ivAgreement;
	private TextView tvLink,tvAgreement;
	private Gson gson = new Gson();

	@Override
	protected void findView() {
		llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("注册");
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);

		btnRegister = (Button) ll.findViewById(R.id.btnRegist);
		etPassword = (EditText) ll.findViewById(R.id.etPassword);
		etUsername = (EditText) ll.findViewById(R.id.etUsername);
		ivAgreement = (ImageView) ll.findViewById(R.id.ivAgreement);
		ivAgreement.setImageResource(R.drawable.agreement_select);
		tvLink = (TextView) ll.findViewById(R.id.tvLink);
		tvAgreement = (TextView) ll.findViewById(R.id.tvAgreement);
		

	}

	/**
	 * Both fields empty is ignored without a message; otherwise the first failing rule shows its
	 * toast, in this order: empty name, name not 11 characters, empty password, password outside 6
	 * to 16 characters inclusive, agreement off. E.g. "138" fails the length check before the
	 * password is looked at.
	 */
	private void checkInfo() {
		String uname = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString().trim();

		if (uname.isEmpty() && password.isEmpty()) {
			return;
		} else if (TextUtils.isEmpty(uname)) {
			DialogUtil.toast(mContext, "用户名不能为空!");
			return;
		}else if (uname.length()!=11) {
			DialogUtil.toast(mContext, "请填写11位手机号码!");
			return;
		}else if (TextUtils.isEmpty(password)) {
			DialogUtil.toast(mContext, "密码不能为空!");
			return;
		} else if (password.length()<6 || password.length()>16) {
			DialogUtil.toast(mContext, "请设置6-16位密码!");
			return;
		} else if (!isAgreed) {
			DialogUtil.toast(mContext, "只有同意网络协议才能注册");
			return;
		} else {
			// Saved in static fields so later screens can read them after this fragment is
			// replaced.
			AppContext.registName = uname;
			AppContext.registPsw = password;
			
			CheckPhoneNum();
		}
	}

	class RegistAnsyTask extends AsyncTask<String, ProgressBar, Object> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(String... arg0) {

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

		}
	}

	/**
	 * Moves each field's hint into its tag on focus and back on blur; restoring needs the tag
	 * written by an earlier focus gain.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText edittxt = (EditText) v;
			if (!hasFocus) {
				edittxt.setHint(edittxt.getTag().toString()); // 失去焦点时获取保存的值，并填充到提示位置
			} else {
				edittxt.setTag(edittxt.getHint().toString()); // 获取焦点，保存提示值，并移除提示
				edittxt.setHint("");
			}
		}
	};

	TextWatcher watcher = new TextWatcher() {
		// The callback does not say which field changed, so focus decides: any change while the
		// username lacks focus counts as the password.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// edit1的当前状态,非空为True
			if (etUsername.isFocused()) {
				if (s.length() > 0) {
					isUserNameOk = true;
				} else {
					isUserNameOk = false;
				}
			} else {// edit2
				if (s.length() > 0) {
					isPswOk = true;
				} else {
					isPswOk = false;
				}
			}
			// btn的状态控制
			setBtnRegister();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/** 点击同意协议选择框 */
	private void setAgreeState() {
		// Swaps the image before flipping isAgreed, so the image shows the new state.
		if (isAgreed) {
			// 同意到不同意
			ivAgreement.setImageResource(R.drawable.agreement_unselect);
		} else {
			ivAgreement.setImageResource(R.drawable.agreement_select);
		}
		isAgreed = !isAgreed;
		setBtnRegister();
	}

	/**
	 * Checks only that both fields are non-empty and the agreement is on; lengths are validated in
	 * checkInfo on click.
	 */
	private void setBtnRegister() {
		if (isUserNameOk && isPswOk && isAgreed) {
			btnRegister.setClickable(true);
			btnRegister.setBackgroundResource(R.drawable.btn_login);
		} else {
			btnRegister.setClickable(false);
			btnRegister.setBackgroundResource(R.drawable.btn_login_disable);
		}
	}

	@Override
	protected void setListener() {
		btnRegister.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
		ivAgreement.setOnClickListener(this);
		tvLink.setOnClickListener(this);
		tvAgreement.setOnClickListener(this);
		etUsername.addTextChangedListener(watcher);
		etUsername.setOnFocusChangeListener(focusListener);
		etPassword.addTextChangedListener(watcher);
		etPassword.setOnFocusChangeListener(focusListener);

	}

	/**
	 * Replaces llMain and pushes the change under "registfragment", so back returns here;
	 * commitAllowingStateLoss lets the commit go ahead even after state has been saved.
	 */
	private void toAgreement() {
		ServiceAgreementFragment fragment = new ServiceAgreementFragment();
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.addToBackStack("registfragment");
		ft.replace(R.id.llMain, fragment);
		ft.commitAllowingStateLoss();
	}

	private void toGaptcha() {
		// The network reply can arrive after the fragment has left its activity, and then no
		// transaction is made.
		if (getActivity() == null) {
			return;
		}
		CaptchaFragment fragment = new CaptchaFragment();
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.addToBackStack("registfragment");
		ft.replace(R.id.llMain, fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	public String getUmsAgentPageName() {
		return "注册页面";
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The keyboard is hidden on every click, including tvAgreement, which has no case below
		// and does nothing else.
		UIUtil.hideSoftInput(mContext, etPassword);
		UIUtil.hideSoftInput(mContext, etUsername);

		switch (id) {
		case R.id.btnRegist:
			if (!((AppContext) getActivity().getApplicationContext())
					.getNetworkAvailable()) {
				DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			} else {
				checkInfo();
			}
			break;
		case R.id.ivAgreement:
			setAgreeState();
			break;
		case R.id.tvLink:
			toAgreement();
			break;
		case R.id.btn_topleft:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	public void CheckPhoneNum() {
		Map<String, String> data = new HashMap<String, String>();
		// Reads the field again without trimming, unlike the value checked in checkInfo.
		data.put("PHONE_NUM", etUsername.getText().toString());

		RemotePostService rps = new RemotePostService(mContext,
				new RemotePostService.IPostTask() {

					@Override
					public void callBack(String state, String response) {
						// Any reply containing the text "true" marks the number as registered; the
						// captcha screen opens either way.
						if (response.contains("true")) {
							AppContext.isPhoneRegist = true;
						} else {
							AppContext.isPhoneRegist = false;
						}
						toGaptcha();

					}
				});
		rps.execute(GTServerConfig.getBasicUrl(), "CW0133", "{}",
				gson.toJson(data));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		ll = (LinearLayout) inflater
				.inflate(R.layout.registfragment, container, false);
		return ll;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// findView always shows the selected image, so this re-syncs it with isAgreed, which
		// outlives a rebuilt view, e.g. after returning from the agreement screen.
		if (isAgreed) {
			ivAgreement.setImageResource(R.drawable.agreement_select);
		} else {
			ivAgreement.setImageResource(R.drawable.agreement_unselect);
		}
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {

		return false;
	}

	@Override
	public void callBack(String state, String response) {

	}
}
