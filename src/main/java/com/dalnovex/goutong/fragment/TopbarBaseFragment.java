/*
 * Fills BaseFragment's hooks with no-ops, returns false for every key and null as the page name,
 * and leaves view creation to the superclass.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TopbarBaseFragment extends BaseFragment {

	@Override
	protected void findView() {

	}

	@Override
	protected void setListener() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

}
