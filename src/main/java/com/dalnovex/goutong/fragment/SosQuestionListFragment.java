/*
 * Lists help questions read page by page from the local question table, newest first, and opens a
 * question's detail screen on tap. querySosQuestion loads one page of 10 and merges each row into
 * the shared list through insertNewMsg. insertNewMsg replaces an entry with the same peer or
 * inserts by sort time. Pulling at the bottom advances pageNo and loads again. Creating the view
 * clears the related notifications, and the top-right button opens the tag settings fragment.
 */
package com.dalnovex.goutong.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.CityQuestionDetailActivity;
import com.dalnovex.goutong.adapter.SosQuestionListAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.CityQuestionThreadList;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.NotificationProxy;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.StrengthenListView;
import com.google.gson.Gson;

import java.util.List;

public class SosQuestionListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private final static String TAG = SosQuestionListFragment.class
			.getSimpleName();
	private LayoutInflater mInflater;
	private LinearLayout flContent;

	private LinearLayout ll;

	private SosQuestionListAdapter adapter;

	private StrengthenListView lvContent;

	/**
	 * Ordered list shared with the adapter; insertNewMsg changes it in place, and querySosQuestion
	 * calls notifyDataSetChanged afterwards.
	 */
	private CityQuestionThreadList<CityQuestionModel> list = new CityQuestionThreadList<CityQuestionModel>();

	public LinearLayout llTitlebar;
	public TextView tvTitle;
	public NumButton btn_topleft;
	public NumButton btn_topright;

	private Gson gson = new Gson();

	private String mUserId;

	/**
	 * 1-based page counter; the bottom-refresh listener increments it before each load.
	 */
	private int pageNo = 1;
	private int totalPageNo = 0;
	private int totalRecords = 0;
	private final int pageSize = 10;// 固定为10，客户端分页

	private int currentPosintion;// 当前要滚动的条数

	private RelativeLayout ivDefault;

	private boolean isReshing = false;

	private boolean isqueryFromNetEnd = false;

	// 得到数据库分页数据
	private void querySosQuestion() {
		if (!((AppContext) getActivity().getApplicationContext())
				.getNetworkAvailable()) {
			DialogUtil.toast(getActivity(), "网络未连接，请稍后再试");

		} else {
			// 1、获取数据库数据
			{
				// Both refresh indicators are reset before reading, so the list view stops its
				// spinners whatever the page holds.
				lvContent.onRefreshBottomComplete();
				lvContent.onRefreshComplete();

				List<CityQuestionModel> dbList = CityQuestionDbAdapter
						.getInstance(getActivity())
						.getSosQuestionThreadByPage((pageNo - 1), pageSize);
				if (dbList != null) {
					for (CityQuestionModel msg : dbList) {
						insertNewMsg(msg);
					}

					// An empty page after earlier data means the end was reached; an empty first
					// page shows no toast and falls through to the placeholder.
					if (dbList.size() == 0 && list.size() > 0) {// 已经滑动到最后
						DialogUtil.toast(getActivity(), "没有更多数据");
					}

				}
			}

			if (list != null && list.size() > 0) {
				if (adapter == null) {
					adapter = new SosQuestionListAdapter(getActivity(), list);
				}
				if (lvContent.getAdapter() == null) {
					lvContent.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();

			}

			if (list != null) {
				// Passes true once the list holds at least pageSize (10) items.
				lvContent.setDataNull(list.size() >= pageSize);
			}
			showDefaultImage();
		}

	}

	/**
	 * Shows the placeholder view instead of the list whenever the list is empty.
	 */
	private void showDefaultImage() {

		if (list == null || list.size() <= 0) {
			ivDefault.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		} else {

			ivDefault.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * getCurrentFocus can return null when no view has focus; the resulting exception is caught
	 * and printed.
	 */
	protected void dismissSoftKeyboard(Activity act) {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void findView() {
		ivDefault = (RelativeLayout) flContent.findViewById(R.id.ivDefault);

		lvContent = (StrengthenListView) flContent.findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(this);

		lvContent
				.setonRefreshBottomListener(new StrengthenListView.OnRefreshBottomListener() {

					@Override
					public void onRefreshBottom() {
						// The page advances before the query, so each bottom pull reads the next
						// page.
						pageNo++;
						currentPosintion = list.size();
						querySosQuestion();

					}
				});

		querySosQuestion();

	}

	@Override
	public String getUmsAgentPageName() {
		return "城事_@我";
	}

	/**
	 * Keeps the list ordered newest first by sort time, with at most one entry per peer; an item
	 * with a null sort time is dropped.
	 */
	public void insertNewMsg(CityQuestionModel item) {

		// peer相同则替换，否则根据时间插入到相应位置
		String sortTime = item.getSortTime();
		if (sortTime != null) {
			long time = DateUtil.getMillisTime(sortTime);

			int index = 0;
			int insertAt = -1;
			for (CityQuestionModel question : list) {
				// 1全部遍历完还是不匹配，那么插入到list后面
				// 2如果遍历到peer相同的，那么做数据替换
				if (item.getPeer().equalsIgnoreCase(question.getPeer())) {
					// Removing inside the for-each works only because return follows at once and
					// ends the iteration. The replaced entry keeps its old position even if its
					// time changed.
					list.remove(index);
					list.add(index, item);
					return;
				}

				// 3根据消息时间合理排序
				long sortTime1 = DateUtil.getMillisTime(question.getSortTime());
				// Records the first older entry but keeps scanning, since a same-peer entry
				// further down must still be replaced. Example: times 30, 20, 10 and a new 25 give
				// insertAt 1, so the list becomes 30, 25, 20, 10. Equal times do not qualify, so a
				// tie goes after the existing entry.
				if (insertAt < 0 && time > sortTime1) {
					insertAt = index;
				}

				index++;
			}

			// insertAt stays -1 when every entry is newer or the list is empty, so the item goes
			// at the end.
			list.add(insertAt < 0 ? index : insertAt, item);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			int count = getActivity().getSupportFragmentManager()
					.getBackStackEntryCount();
			// Pops whatever is pushed over the main screen's tabs; otherwise the whole activity is
			// closed.
			if (count > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}

			break;
		// Opens the tag settings screen in fragment_container and records it on the back stack, so
		// back returns here. commitAllowingStateLoss lets the commit run even after state was
		// saved, at the risk of the change being lost on restore.
		case R.id.btn_topright:
			Fragment fragmentErditUserInfo = new SetLikeTagFragment();
			FragmentTransaction fragmentTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container,
					fragmentErditUserInfo);
			fragmentTransaction.addToBackStack("SetLikeTagFragment");
			fragmentTransaction.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle savedInstanceState) {

		this.mInflater = layoutInflater;
		ProfileModel profile = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		// mUserId stays null when there is no active profile.
		if (profile != null) {
			mUserId = profile.getSysUserId();
		}

		flContent = (LinearLayout) layoutInflater.inflate(
				R.layout.sos_question_list_layout, viewGroup, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		flContent.setLayoutParams(lp);
		tvTitle = (TextView) flContent.findViewById(R.id.tv_toptitle);
		tvTitle.setText("@我");

		btn_topleft = (NumButton) flContent.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);

		btn_topright = (NumButton) flContent.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.VISIBLE);
		btn_topright.setText("");
		btn_topright.setBackgroundResource(R.drawable.ic_tag_setting);

		// 清除求助问题相关的通知
		NotificationProxy.getInstance(getActivity())
				.deleteNotificationByRelativeKey(
						GTMessage.SubType.NEW_SOS_QUESTION.getInt(), "");
		// Both kinds of help-question notifications are cleared each time the view is created,
		// each with an empty relative key.
		NotificationProxy.getInstance(getActivity())
				.deleteNotificationByRelativeKey(
						GTMessage.SubType.NEW_SOS_LIST.getInt(), "");

		return flContent;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext, CityQuestionDetailActivity.class);
		// List indices run one behind the adapter position, so tapping position 1 opens list item
		// 0; its peer is sent as the "qid" extra.
		intent.putExtra("qid", list.get(position - 1).getPeer());
		startActivity(intent);

	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Back hides the soft keyboard; false is returned for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissSoftKeyboard(getActivity());
		}
		return false;
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
		btn_topright.setOnClickListener(this);

	}
}
