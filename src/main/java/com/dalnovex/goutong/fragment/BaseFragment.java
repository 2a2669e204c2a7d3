/*
 * Base for the app's fragments. It fixes the order in which subclasses bind their views and
 * listeners, and keeps the hosting BaseActivity's currentFragment and UmsAgent page tracking in
 * step with the fragment lifecycle. onAttach fills the shared fields: the context, the fragment
 * manager, and a fresh Bundle and JSONObject. onActivityCreated then calls findView followed by
 * setListener, after the subclass's onCreateView has produced its views. onResume marks this
 * fragment as current and reports its page name. onDestroy hands currentFragment to the fragment
 * tagged by the top back-stack entry.
 */
package com.dalnovex.goutong.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovex.goutong.activity.BaseActivity;
import com.dalnovex.goutong.utils.LogUtil;
import com.wbtech.ums.UmsAgent;

import org.json.JSONObject;

/**
 *  界面基类，各个fragment继承该类，必须复写四个方法
 */
public abstract class BaseFragment extends Fragment {

	private static final String TAG = "BaseFragment";
	protected View containerView;
	protected Bundle bundle;
	
	/** 上下文对像 */
	protected Context mContext;
	/** fragment管理 */
	protected FragmentManager fragmentManager;

	protected JSONObject jsonObject;

	public static final String VPCONTENT_FLAG = "#vpcontent";


	/**
	 * 绑定View
	 */
	protected abstract void findView();

	/**
	 * 设置监听事件
	 */
	protected abstract void setListener();

	/**
	 * 手机按键监听
	 * 
	 * @param keyCode
	 * @param event 
	 * @return
	 */
	public abstract boolean onkeyDown(int keyCode, KeyEvent event);
	
	/**
	 * 获取对应umsAgent的PageName
	 * 
	 * @return
	 */
	public abstract String getUmsAgentPageName();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// findView runs before setListener because subclass listeners are set on views that
		// findView looks up, such as btn_topleft. Both run after onCreateView has produced the
		// views.
		findView();
		setListener();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {

		// getActivity already returns the attaching activity inside onAttach, so mContext is set
		// before subclass onCreateView code uses it.
		fragmentManager = getFragmentManager();
		mContext = getActivity();
		// A fresh Bundle and JSONObject are created on each attach, so nothing carries over from
		// an earlier attachment.
		bundle = new Bundle();
		jsonObject = new JSONObject();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fragment's default returns null; subclasses override this to supply their layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity) {
			// Once this fragment goes, currentFragment becomes the fragment whose tag equals the
			// name of the top back-stack entry, so entries must be named after their fragment
			// tags. If no fragment has that tag, currentFragment becomes null. With an empty back
			// stack, currentFragment is left unchanged.
			int count = getActivity().getSupportFragmentManager()
					.getBackStackEntryCount();
			if (count > 0) {
				// 获取回退栈顶的 Fragment
				String qureyFragmentTag = getActivity()
						.getSupportFragmentManager()
						.getBackStackEntryAt(count - 1).getName();
				((BaseActivity) activity).currentFragment = (BaseFragment) getActivity()
						.getSupportFragmentManager().findFragmentByTag(
								qureyFragmentTag);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Pairs with UmsAgent.onResume in onResume, so each visible span of a page is reported
		// with both a start and an end.
		UmsAgent.onPause(mContext);
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil.logE(TAG, "onResume( )  .......");
		FragmentActivity activity = getActivity();
		// Each resumed fragment makes itself the activity's current fragment, so the last one
		// resumed wins.
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).currentFragment = this;
		}
		// The subclasses shown here all return null, and that value is passed unchanged to
		// UmsAgent.onResume.
		String umsAgentPageName = getUmsAgentPageName();
		UmsAgent.onResume(mContext, umsAgentPageName);
		super.onResume();
	}
}
