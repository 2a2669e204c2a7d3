package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.widget.NumButton;

/**
 * 服务协议（注册页打开）
 */
public class ServiceAgreementFragment extends BaseFragment implements View.OnClickListener {

	private View contentView;
	public TextView tvTitle;
	public NumButton btn_topleft;
	private TextView tvContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.agreement_fragment, container, false);
		return contentView;
	}

	@Override
	protected void findView() {
		tvTitle = (TextView) contentView.findViewById(R.id.tv_toptitle);
		tvTitle.setText("服务协议");
		btn_topleft = (NumButton) contentView.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		tvContent = (TextView) contentView.findViewById(R.id.tvContent);
		// The agreement text comes from a string resource, not from code.
		tvContent.setText(R.string.service_agreement);
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			// Returns to the registration page that opened this one.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves key handling to the host activity.
		return false;
	}

	@Override
	public String getUmsAgentPageName() {
		return "注册_服务协议";
	}
}
