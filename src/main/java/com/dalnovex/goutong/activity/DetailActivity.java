/*
 * Fetches the prize list for the active profile from the draw server and shows each prize as a
 * numbered row with its count, under a description title. If there is no data or an error, a
 * default image is shown instead. initViews shows a progress dialog and then calls getLatestAd,
 * whose callback fills dataList and the adapter and must dismiss the dialog. The description and a
 * flattened item list are also saved to shared preferences under "ad_desc" and "ad_item_list".
 */
package com.dalnovex.goutong.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.model.AdResponse;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.SpUtils;
import com.google.gson.Gson;
import com.wbtech.ums.UmsAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DetailActivity extends BaseActivity implements View.OnClickListener{
	private ListView lvContent;
	private View contentPanel;
	private Gson gson = new Gson();
	/**
	 * Backs the SimpleAdapter; each map holds the keys "content" and "count", which match the
	 * adapter's from-array.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	private SimpleAdapter adapter;
	private View detailPanel;
	private TextView adTitle;
	private View activityPanel;
	private ProgressDialog pd;
	private ProfileModel mProfileModel;
	private View ivDefault;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null; getLatestAd then sends no request and dismisses the progress dialog.
		mProfileModel = AccountListCache.getInstance(this).getActiveProfile();
		View main = localinflater.inflate(R.layout.detail_activity_layout, null);
		llMainContainer.addView(main);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmsAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmsAgent.onResume(this, "活动_当前所有奖品");
	}

	private void initViews() {
		setTitle("奖品详情");
		
		ivDefault = findViewById(R.id.ivDefault);
		contentPanel = findViewById(R.id.activity_detal_panel);
		adTitle = (TextView) findViewById(R.id.ad_title);
		lvContent = (ListView) findViewById(R.id.ad_item_listview);
		
		btn_topleft.setVisibility(View.VISIBLE);
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);
		
		// Looks up the same id as contentPanel, so both fields refer to one view.
		activityPanel = findViewById(R.id.activity_detal_panel);
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		// The dialog is shown before the request and dismissed when the callback completes or
		// when no request is sent.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// Called after show() so the custom progress layout replaces the dialog's default content.
		pd.setContentView(R.layout.progress);
		
		detailPanel = findViewById(R.id.detail_content_panel);
		
		getLatestAd();
	}
	
	private void getLatestAd() {
		String uuid = "";
		if (mProfileModel != null) {
			uuid = mProfileModel.getSysUserId();
		}
		// Skips the request when there is no user id and dismisses the progress dialog.
		if (!uuid.isEmpty()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("USER_ID", uuid);
			RemotePostService.IPostTask postTask = new RemotePostService.IPostTask() {
				@Override
				public void callBack(String result, String body) {
					try {
						JSONObject objRes = new JSONObject(result);
						String rtnCode = objRes.getString("rtnCode");
						String rtnMsg = objRes.getString("rtnMsg");
						String image_desc = "";
						// Only this rtnCode leads to parsing the body; any other code dismisses
						// the dialog and shows the default image.
						if ("000000".equals(rtnCode)) {
							AdResponse adPage = gson.fromJson(body, AdResponse.class);
							AdResponse.CAV cav = adPage.cav;
							List<AdResponse.AdItem> avs = adPage.avs;
							// If avs is null, dataList is left as it was and image_desc stays
							// empty, so the default image is shown below.
							if (avs != null) {
								if (avs.size() > 0) {
									// Cleared before refilling so a repeated callback does not add
									// the rows twice.
									dataList.clear();
									int counter = 1;
									String ad_item_list = "";
									for (AdResponse.AdItem adItem : avs) {
										// Builds name,count pairs with a trailing comma, e.g.
										// items A(3) and B(5) give "A,3,B,5,". The substring below
										// trims that to "A,3,B,5"; the list is non-empty here, so
										// the string is never empty.
										ad_item_list += adItem.activity_name + "," + adItem.total_prize_count + ",";
										Map<String, String> contentMap = new HashMap<String, String>();
										// Numbering starts at 1, so the rows read "1、A" with "X
										// 3", then "2、B" with "X 5".
										String contentName = counter + "、" + adItem.activity_name;;
										String contentCount = "X " + adItem.total_prize_count;
										contentMap.put("content", contentName);
										contentMap.put("count", contentCount);
										counter ++;
										dataList.add(contentMap);
									}
									// A null cav throws here, and the catch below then shows the
									// default image.
									image_desc = cav.image_desc;
									adTitle.setText(image_desc);
									
									adapter = new SimpleAdapter(
											getApplicationContext(), dataList,
											R.layout.act_item_list,
											new String[] { "content", "count" },
											new int[] { R.id.act_name, R.id.act_count });
									lvContent.setAdapter(adapter);
									// Fixes the list height to the height of all its rows before
									// the data is shown.
									setListViewHeightBasedOnChildren(adapter);
									adapter.notifyDataSetChanged();
									
									SpUtils.putValueToSp(DetailActivity.this, "ad_desc", cav.image_desc);
									SpUtils.putValueToSp(DetailActivity.this, "ad_item_list", ad_item_list.substring(
											0, ad_item_list.length()-1));
								} else {
									detailPanel.setVisibility(View.GONE);
								}
							}
							// activityPanel is the same view that showDefaultImage controls, so
							// the call below can hide it again.
							activityPanel.setVisibility(View.VISIBLE);
							
							if (pd.isShowing()) {
								pd.dismiss();
							}
							
							// An empty description means the default image is shown, which also
							// covers an empty list and a null avs.
							if (image_desc.isEmpty()) {
								showDefaultImage(true);
							} else {
								showDefaultImage(false);
							}
						} else {
							if (pd.isShowing()) {
								pd.dismiss();
							}
							showDefaultImage(true);
						}
					} catch (Exception e) {
						// Parse errors also dismiss the progress dialog.
						if (pd.isShowing()) {
							pd.dismiss();
						}
						showDefaultImage(true);
						e.printStackTrace();
					}
				}
			};
			// Posts to the draw URL with the request code and the JSON map {"USER_ID": uuid}; the
			// callback receives result, which holds rtnCode and rtnMsg, and body, which is parsed
			// as AdResponse.
			new RemotePostService(this, postTask, false, false, 0).execute(
					GTServerConfig.getDrawUrl(), "CW0220", "{}",
					gson.toJson(map));
		} else {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	private void showDefaultImage(boolean show) {
		if (show) {
			ivDefault.setVisibility(View.VISIBLE);
			contentPanel.setVisibility(View.GONE);
		} else {
			ivDefault.setVisibility(View.GONE);
			contentPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			finish();
			break;
		}
	}
	
	/**
	 * Sums the measured height of every row, each built through getView and measured with
	 * unspecified specs, plus the dividers between rows. For example, 3 rows of 40px with a 2px
	 * divider give 120 + 2*2 = 124. The list is set to that height so every row is shown at full
	 * size.
	 */
	public void setListViewHeightBasedOnChildren(SimpleAdapter listAdapter) {
		if(listAdapter != null) {   
			int totalHeight = 0;     
			for(int i = 0, len = listAdapter.getCount(); i < len; i++) {
				View listItem = listAdapter.getView(i, null, lvContent);
				listItem.measure(0, 0);      
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = lvContent.getLayoutParams();     
			params.height = totalHeight + (lvContent.getDividerHeight() * (listAdapter.getCount() - 1));
			lvContent.setLayoutParams(params);
		}
	}
}
