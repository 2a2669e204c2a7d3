/*
 * Shows the About screen: a title bar with a back button, the app name with its version, an email
 * line, and a two-entry list that opens either the beginner guide or the contact screen.
 * onCreateView inflates the root layout and keeps it in ll. The base class later calls findView,
 * which looks up every view inside ll, so findView depends on onCreateView having run first.
 * Clicks on the email text and the back button go through onClick, which dispatches on view id.
 * List taps go through an anonymous item listener that picks the target screen by row position.
 */
package com.dalnovex.goutong.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.BaseActivity;
import com.dalnovex.goutong.activity.ContactUsActivity;
import com.dalnovex.goutong.activity.IntroduceActivity;
import com.dalnovex.goutong.adapter.IntroduceListAdapter;
import com.dalnovex.goutong.utils.CommonUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.widget.NumButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutFragment extends BaseFragment implements OnClickListener {

	private LinearLayout ll;
	private View llpanel;
	public TextView tvTitle;
	public NumButton btn_topleft;
	public NumButton btn_topright;
	public TextView tvEmail;
	private TextView tvVersionNum;
	private TextView logoutText;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> listItems;
	private ListView lvContent;

	/**
	 * Opens IntroduceActivity on top of the hosting activity; the list listener reaches it from
	 * row 0.
	 */
	private void toInroduce() {
		Intent intent = new Intent(getActivity(), IntroduceActivity.class);
		startActivity(intent);
	}

	private void toContactUs() {
		Intent intent = new Intent(getActivity(), ContactUsActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds a mailto URI from whatever text tvEmail shows and starts an ACTION_SENDTO intent for
	 * it. startActivity throws ActivityNotFoundException when no app handles the intent, and the
	 * catch turns any such failure into a toast.
	 */
	private void toEmail() {
		try {
			Intent data = new Intent(Intent.ACTION_SENDTO);
			data.setData(Uri.parse("mailto:" + tvEmail.getText().toString()));
			startActivity(data);
		} catch (Exception e) {
			DialogUtil.toast(mContext, "您还没有配置邮箱");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// Passing false for attachToRoot is required because the fragment manager attaches the
		// returned view to container itself.
		ll = (LinearLayout) inflater.inflate(R.layout.introduce_layout,
				container, false);
		return ll;
	}

	@Override
	protected void findView() {
		llpanel = ll.findViewById(R.id.llpanel);
		llpanel.setOnClickListener(this);
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("关于");
		tvEmail = (TextView) ll.findViewById(R.id.tvEmail);
		tvEmail.setOnClickListener(this);
		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		logoutText = (TextView) ll.findViewById(R.id.logout_button);
		tvVersionNum = (TextView) ll.findViewById(R.id.tvVersionNum);
		lvContent = (ListView) ll.findViewById(R.id.lvContent);

		// Produces the app name, a full-width colon and the version string, for example "<app
		// name> ：<version>", where the version comes from CommonUtil.getVersion.
		tvVersionNum.setText(mContext.getResources().getString(R.string.app_name) + " ："
				+ CommonUtil.getVersion(getActivity()));
		btn_topleft.setOnClickListener(this);

		// The entries of the beginner guide and of contact us.
		listItems = new ArrayList<Map<String, Object>>();
		// The order of these titles is relied on by the item listener below: index 0 must stay the
		// guide, because every other index opens the contact screen.
		for (String title : new String[] { "新手指南", "联系我们" }) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("title", title);
			listItems.add(item);
		}
		lvContent.setAdapter(new IntroduceListAdapter(mContext, listItems));
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With two rows, position 0 opens the guide and position 1 opens contact us.
				if (position == 0) {
					toInroduce();
				} else {
					toContactUs();
				}
			}
		});
	}

	@Override
	protected void setListener() {
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		// Returning false reports the key as not handled by this fragment.
		return false;
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. llpanel also registers this listener but has no
		// case, so clicks on it do nothing here.
		switch (v.getId()) {
		case R.id.tvEmail:
			toEmail();
			break;
		case R.id.logout_button:
			((BaseActivity) getActivity()).logout();
			break;
		case R.id.btn_topleft:
			// Pops the top back-stack entry, which removes this screen when it was added with a
			// back-stack entry.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}

	}

}
