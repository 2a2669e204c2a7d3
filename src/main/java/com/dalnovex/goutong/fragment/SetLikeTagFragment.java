/*
 * Shows a grid of preference tags with the user's current choices checked, and saves the new
 * choice both locally and on the server. On entry, findView reads the tag cache. If the cache is
 * empty, it parses the saved likes from the active profile and calls getAllTags. That call fetches
 * every tag, marks the matching ones checked, stores them in the tag table and builds the grid
 * through setTaglist. On save, onClick copies the grid's checked flags into the cached tags,
 * writes them back, and uploadTagList posts the chosen ids.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.LikeTagListCache;
import com.dalnovex.goutong.dbadpter.LikeTagDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.model.LikeTagModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.widget.GridViewWrapper;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLikeTagFragment extends BaseFragment implements
		View.OnClickListener {

	private static final String TAG = "SetLikeTagFragment";

	/**
	 * Root of the inflated layout; findView and setTaglist look up every child view through it.
	 */
	private View ll;
	private LayoutInflater mInflater;

	public LinearLayout llTitlebar;
	public TextView tvTitle;
	public NumButton btn_topleft;
	public NumButton btn_topright;
	private PropertiesDbAdapter propertiesDbAdapter;

	/**
	 * Grid built by the latest setTaglist call; the save handler reads its beans, so it is null
	 * until tags have been shown.
	 */
	private GridViewWrapper gridViewWrapper;

	private Button btnSave;

	/**
	 * Turns the parameter maps into the JSON string sent as the request's last argument.
	 */
	private Gson gson = new Gson();

	/**
	 * On return code "000000" and a non-empty array, the fetched tags are written to the local tag
	 * table and shown. Any other code, an empty array or a parse error leaves the screen without a
	 * grid, and exceptions are only printed.
	 */
	private void getAllTags(final List<LikeTagModel> selectedList) {
		Map<String, Object> addParams = new HashMap<String, Object>();
		RemotePostService postService = new RemotePostService(getActivity(),
				new RemotePostService.IPostTask() {
					@Override
					public void callBack(String json, String postId) {
						try {
							JSONObject resultJson = new JSONObject(json);
							String rtnCode = resultJson.getString("rtnCode");
							String rtnMsg = resultJson.getString("rtnMsg");

							// 1.判断是否正常回执
							if ("000000".equals(rtnCode)) {
								// The tag array is parsed from the callback's second argument.
								// Each element needs an int "id" and a "type_name", or the whole
								// batch is dropped in the catch.
								JSONArray jsonArr = new JSONArray(postId);
								List<LikeTagModel> list = new ArrayList<LikeTagModel>();

								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject jsonObj = jsonArr
											.getJSONObject(i);
									LikeTagModel tag = new LikeTagModel();
									tag.setTagId(String.valueOf(jsonObj
											.getInt("id")));
									tag.setTagName(String.valueOf(jsonObj
											.getString("type_name")));
									// Ids are compared as strings, so a server id 5 matches a
									// selected tag whose id is "5".
									tag.setChecked(isSelected(
											String.valueOf(jsonObj.getInt("id")),
											selectedList));

									list.add(tag);
								}

								if (list.size() > 0) {
									LikeTagDbAdapter.getInstance(getActivity())
											.insertOrUpdateCityAnwsers(list);

									setTaglist(list);
								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, false, false, 0);
		// Arguments are, in order, the base URL, the service code CW0136, a literal "{}" and the
		// JSON of the empty parameter map.
		postService.execute(
				new String[] { GTServerConfig.getBasicUrl(),
						"CW0136", "{}",
						gson.toJson(addParams) });
	}

	/**
	 * Linear scan with a case-insensitive id match; an empty list yields false.
	 */
	private boolean isSelected(String resource, List<LikeTagModel> list) {
		for (LikeTagModel bean : list) {
			if (bean.getTagId().equalsIgnoreCase(resource)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each call adds a new grid view to the container without removing earlier ones, and replaces
	 * gridViewWrapper. The listener enables the save button, and swaps its background, only while
	 * the grid reports isAllSelect as true.
	 */
	private void setTaglist(List<LikeTagModel> list) {

		gridViewWrapper = new GridViewWrapper(getActivity(), list);
		View view = gridViewWrapper.getView();
		LinearLayout lay_content = (LinearLayout) ll
				.findViewById(R.id.container);
		gridViewWrapper.setAllSelectListener(new GridViewWrapper.AllSelectListener() {
			@Override
			public void onAllSelectListener(boolean isAllSelect) {
				if (isAllSelect) {
					btnSave.setClickable(true);
					btnSave.setEnabled(true);
					btnSave.setBackgroundResource(R.drawable.btn_login);
				} else {
					btnSave.setClickable(false);
					btnSave.setEnabled(false);
					btnSave.setBackgroundResource(R.drawable.btn_login_disable);
				}

			}
		});
		lay_content.addView(view);
	}

	/**
	 * Joins the tag ids into a comma list and posts it with the active user's id under code
	 * CW0135. The list must be non-empty: with no beans, tags stays "" and substring(0, -1)
	 * throws. Example: ids 3 and 7 build "3,7," and trimming gives "3,7".
	 */
	private void uploadTagList(List<LikeTagModel> list) {
		String tags = "";
		for (LikeTagModel bean : list) {
			tags += bean.getTagId() + ",";
		}
		tags = tags.substring(0, tags.length() - 1);

		ProfileModel profile = AccountListCache.getInstance(mContext)
				.getActiveProfile();
		// With no active profile, USER_ID is sent as an empty string.
		String user_id = "";
		if (profile != null) {
			user_id = profile.getSysUserId();
		}

		Map<String, Object> addParams = new HashMap<String, Object>();
		addParams.put("USER_ID", user_id);
		addParams.put("LIKE_TYPE_IDS", tags);

		RemotePostService postService = new RemotePostService(getActivity(),
				new RemotePostService.IPostTask() {
					@Override
					public void callBack(String json, String postId) {
						try {
							JSONObject resultJson = new JSONObject(json);
							String rtnCode = resultJson.getString("rtnCode");
							String rtnMsg = resultJson.getString("rtnMsg");

							// 1.判断是否正常回执
							if ("000000".equals(rtnCode)) {

								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, false, false, 0);
		postService.execute(new String[] { GTServerConfig.getBasicUrl(),
				"CW0135", "{}",
				gson.toJson(addParams) });
	}

	/**
	 * Looks up the title bar and save button, then picks the tag source. If the cache returns
	 * nothing, the profile's saved likes become pre-checked tags and the full list is fetched.
	 * Otherwise the cached tags are shown directly with their stored checked state.
	 */
	@Override
	protected void findView() {
		llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("答题设置");

		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);

		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);

		btnSave = (Button) ll.findViewById(R.id.btnSave);

		// 获取所有问题标签，然后跟本地匹配，如果选中的标签 与本地匹配，则显示选中
		// 如果没有，则显示未选中

		LikeTagListCache.getInstance(getActivity()).clearAllLikeTag();
		List<LikeTagModel> selectedList = new ArrayList<LikeTagModel>();
		List<LikeTagModel> resultList = LikeTagListCache.getInstance(
				getActivity().getApplicationContext()).getAllTags();
		if (resultList.size() == 0) {
			ProfileModel profile = AccountListCache.getInstance(getActivity())
					.getActiveProfile();
			String userLike = "";
			if (profile != null) {
				userLike = profile.getUserLike();// josnarray
			}

			try {
				// An empty or malformed userLike throws here; the catch still fetches the tags.
				JSONArray js = new JSONArray(userLike);

				// Reassigned before parsing so that, if an element lacks "id" or "type_name", the
				// catch passes on the tags read before the failure.
				selectedList = new ArrayList<LikeTagModel>();
				for (int i = 0; i < js.length(); i++) {
					JSONObject jsonObj = js.getJSONObject(i);
					LikeTagModel tag = new LikeTagModel();
					tag.setTagId(String.valueOf(jsonObj.getInt("id")));
					tag.setTagName(String.valueOf(jsonObj.getString("type_name")));
					tag.setChecked(true);

					selectedList.add(tag);
				}

				// 从后台获取所有tag
				getAllTags(selectedList);
			} catch (JSONException e) {
				e.printStackTrace();
				getAllTags(selectedList);
			}

		} else {
			// 如果本地缓存中已经有了很多标签
			// 此时isSelected 已经ok了，不需要重新比对了
			setTaglist(resultList);
		}
	}

	@Override
	public String getUmsAgentPageName() {
		return "城事_答题设置";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_topleft:
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();
				break;
			case R.id.btnSave:
				// 保存到本地
				if (!((AppContext) getActivity().getApplicationContext())
						.getNetworkAvailable()) {
					DialogUtil.toast(mContext, "网络未连接，请稍后再试");
					return;
				}

				// Each grid bean's checked flag is copied onto every cached tag with the same id
				// (case-insensitive). The cache is then saved to the tag table and the grid's
				// beans are uploaded. An empty grid skips all of this, including the toast.
				List<LikeTagModel> resultList = gridViewWrapper.getBeans();
				List<LikeTagModel> selectedList = new ArrayList<LikeTagModel>();
				List<LikeTagModel> localList = LikeTagListCache.getInstance(
						getActivity().getApplicationContext()).getAllTags();

				// 将结果做匹配，选中部分、非选中部分
				if (resultList.size() > 0) {
					for (LikeTagModel bean1 : resultList) {
						for (LikeTagModel bean2 : localList) {
							if (bean2.getTagId().equalsIgnoreCase(
									bean1.getTagId())) {

								bean2.setChecked(bean1.getChecked());
							}
						}
					}

					if (localList.size() > 0) {
						LikeTagDbAdapter
								.getInstance(getActivity())
								.insertOrUpdateCityAnwsers(localList);
					}

					uploadTagList(resultList);
					DialogUtil.toast(getActivity(), "保存喜好类型成功");

				}

				break;
		}
	}

	/**
	 * Inflates without attaching to the container and keeps the root in ll, which findView and
	 * setTaglist read.
	 */
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.propertiesDbAdapter = PropertiesDbAdapter
				.getInstance(getActivity());
		this.mInflater = mInflater;

		ll = (View) mInflater.inflate(R.layout.layout_set_like_tag_fragment,
				container, false);

		return ll;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {
		btnSave.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
	}

}
