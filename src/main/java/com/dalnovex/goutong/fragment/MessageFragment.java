/*
 * Shows the fixed messagefragment layout; no views are looked up, no listeners are attached, and
 * key presses are not consumed.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;

public class MessageFragment extends BaseFragment {
	private LayoutInflater mInflater;
	private LinearLayout ll;

	@Override
	protected void findView() {

	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container, so the returned view is added by the
		// fragment framework.
		mInflater = inflater;
		ll = (LinearLayout) mInflater.inflate(R.layout.messagefragment, container,
				false);

		return ll;
	}

	@Override
	protected void setListener() {
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
