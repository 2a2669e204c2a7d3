/*
 * Lets the user drill down through a tree of areas read through AreaTableDao, starting from the
 * areas whose parent code is 1. Tapping an area that has children replaces the list with those
 * children. Tapping an area without children passes its name and code to the hosting
 * SplashActivity and pops the fragment. Back, by key or by the title button, reads the parent code
 * of the first shown row to find the level above, and leaves once that code is 1. The dao is
 * created in onCreateView and used in findView, which the base class calls afterwards.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.adapter.AreaAdapter;
import com.dalnovex.goutong.db.dao.AreaTableDao;
import com.dalnovex.goutong.model.AreaModel;
import com.dalnovex.goutong.widget.NumButton;

import java.util.List;

/**
 * 该类为地区选择界面。
 */
public class AreaSelectFragment extends BaseFragment implements OnClickListener, OnItemClickListener {
	public LinearLayout llTitlebar;
	public TextView tvTitle;
	public NumButton btn_topleft;
	public NumButton btn_topright;
	private View fragmentView;

	/**
	 * Rows of the level being shown. The back path refills this list object in place, while a tap
	 * assigns a new list and hands it to the adapter through setData.
	 */
	private List<AreaModel> mlist;
	private ListView mListView;
	private AreaAdapter mAddressListAdapter;
	/**
	 * Parent code of the current level; 1 marks the top level.
	 */
	private int parentcode = 1;
	private AreaTableDao dao;
 

	@Override
	protected void findView() {
		mListView = (ListView) fragmentView.findViewById(R.id.address_list);
		mListView.setOnItemClickListener(this);
		llTitlebar = (LinearLayout) fragmentView.findViewById(R.id.top_title);
		tvTitle = (TextView) fragmentView.findViewById(R.id.tv_toptitle);
		tvTitle.setText("所在地");
		btn_topleft = (NumButton) fragmentView.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) fragmentView.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);

		// The top level is the set of areas whose parent code is 1.
		mlist = dao.queryAreaByParentcode(1);
		mAddressListAdapter = new AreaAdapter(mContext, mlist);
		mListView.setAdapter(mAddressListAdapter);

	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Reads the first row's parent code, so the list must not be empty here. If that code
			// is 1, the top level is showing and back pops the screen. Otherwise the list is
			// refilled with the rows queryAreaListByareacode returns for that code.
			parentcode = mlist.get(0).getParentcode();
			if (parentcode!=1) {
			// 清空list
			mlist.clear();
			mlist.addAll(dao.queryAreaListByareacode(parentcode));
			mAddressListAdapter.notifyDataSetChanged();
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			// Returns true whether the list changed or the fragment was popped, so the back key
			// counts as handled in both cases.
			return true;
		}
		return false;
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			// Same back logic as the hardware back key in onkeyDown.
			parentcode = mlist.get(0).getParentcode();
			if (parentcode!=1) {
			// 清空list
			mlist.clear();
			mlist.addAll(dao.queryAreaListByareacode(parentcode));
			mAddressListAdapter.notifyDataSetChanged();
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.address_list_fragment,
				container, false);
		// The dao must exist before findView runs its first query. mContext is already set by
		// onAttach at this point.
		dao = AreaTableDao.getInstance(mContext);

		return fragmentView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AreaModel model = mlist.get(position);
		// A non-null child list means the tapped area has a lower level to show; null marks a
		// leaf. The query is run twice, once for the test and once to load the rows.
		if (dao.queryAreaByParentcode(model.getArea_code()) != null) {
			mlist = dao.queryAreaByParentcode(model.getArea_code());
			parentcode = model.getArea_code();
			if (mAddressListAdapter != null) {
				mAddressListAdapter.setData(mlist);
			}
			mAddressListAdapter.notifyDataSetChanged();

		} else {
			// For a leaf, the area's name is looked up by its code and both are passed to the
			// host. The cast requires the host to be SplashActivity.
			String sname = dao.queryAreaNameBycode(model.getArea_code());
			((SplashActivity) getActivity()).setArea(sname,model.getArea_code());
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
