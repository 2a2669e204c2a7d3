package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.BaseActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.update.UpdateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTPreferenceProperties;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.NumTextView;

/**
 * 设置：个人信息、检查新版本、关于、消息提醒开关、退出登录
 */
public class SelfFragment extends BaseFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private View contentView;
	public TextView tvTitle;
	public NumButton btn_topleft;
	private LinearLayout llPersonalInfo;
	private LinearLayout llNewVersion;
	private LinearLayout llAbout;
	private NumTextView ntvNewVersion;
	private CompoundButton swNotice;
	private TextView quit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without attaching it to the container; the fragment manager
		// attaches the returned view.
		contentView = inflater.inflate(R.layout.selffragment, container, false);
		return contentView;
	}

	@Override
	protected void findView() {
		tvTitle = (TextView) contentView.findViewById(R.id.tv_toptitle);
		tvTitle.setText("设置");
		btn_topleft = (NumButton) contentView.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);

		llPersonalInfo = (LinearLayout) contentView.findViewById(R.id.llPersonalInfo);
		llNewVersion = (LinearLayout) contentView.findViewById(R.id.llNewVersion);
		llAbout = (LinearLayout) contentView.findViewById(R.id.llAbout);
		ntvNewVersion = (NumTextView) contentView.findViewById(R.id.ntvNewVersion);
		// The red dot reflects AppContext.haveNewVersion when the view is built. A check started
		// from this page does not refresh it here.
		ntvNewVersion.setShowRedBall(AppContext.haveNewVersion);
		swNotice = (CompoundButton) contentView.findViewById(R.id.swNotice);
		// 与 XmppDaemonService 读取的开关相同，默认打开
		swNotice.setChecked(PropertiesDbAdapter.getInstance(mContext).getPropertyIntValue(
				GTPreferenceProperties.PROP_RECEIVE_BROADCAST, 1) == 1);
		quit = (TextView) contentView.findViewById(R.id.quit);
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
		llPersonalInfo.setOnClickListener(this);
		llNewVersion.setOnClickListener(this);
		llAbout.setOnClickListener(this);
		// setChecked ran in findView before this listener existed, so showing the stored value
		// does not write it back, provided findView runs first.
		swNotice.setOnCheckedChangeListener(this);
		quit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.llPersonalInfo:
			showFragment(new PersonalInfoFragment(), "personalInfoFragment");
			break;
		case R.id.llNewVersion:
			checkNewVersion();
			break;
		case R.id.llAbout:
			showFragment(new AboutFragment(), "aboutFragment");
			break;
		case R.id.quit:
			((BaseActivity) getActivity()).logout();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stores 1 or 0. The reader in findView treats only 1 as on and uses 1 when no value is
		// stored.
		PropertiesDbAdapter.getInstance(mContext).updateProperty(
				GTPreferenceProperties.PROP_RECEIVE_BROADCAST, isChecked ? 1 : 0);
	}

	/**
	 * The page is added to the back stack under its name, so back or popBackStack returns to
	 * settings. commitAllowingStateLoss lets a late click commit, but the transaction is lost if
	 * the state is later restored.
	 */
	private void showFragment(Fragment fragment, String name) {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, name);
		transaction.addToBackStack(name);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 与启动页相同，通过 UpdateUtil 检查新版本；没有新版本时 UpdateUtil 会提示
	 */
	private void checkNewVersion() {
		// Without a network connection the user gets a toast and no UpdateUtil is created.
		if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
			DialogUtil.toast(mContext, "网络未连接，请稍后再试");
			return;
		}
		UpdateUtil updateUtil = new UpdateUtil();
		updateUtil.initUpdateUtil(getActivity());
		updateUtil.checkVersion(true);
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key, including back, to the host activity.
		return false;
	}

	@Override
	public String getUmsAgentPageName() {
		return "我_设置";
	}
}
