/*
 * Shows the splash layout as a fragment, with no view lookups, listeners or key handling.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnovex.goutong.R;

public class SplashFragment extends BaseFragment {

	private LayoutInflater mInflater;
	private RelativeLayout ll;

	@Override
	protected void findView() {

	}

	@Override
	public String getUmsAgentPageName() {
		return "启动页面";
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle savedInstanceState) {

		this.mInflater = layoutInflater;

		// Inflated without attaching, so the caller adds the returned root to viewGroup.
		ll = (RelativeLayout) mInflater.inflate(R.layout.splash, viewGroup,
				false);
		return ll;

	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {

	}

}
