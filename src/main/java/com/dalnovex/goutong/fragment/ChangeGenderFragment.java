/*
 * Lets the user pick male or female for the active profile, marks the choice with a check icon,
 * and posts it to the server. When the server replies with code "000000", the new gender is also
 * stored in the cached profile and written to the local profile database. onCreateView loads the
 * profile and database adapter and inflates the layout. findView, which needs those fields, binds
 * the views and shows the stored gender. setListener then routes the back button and both panels
 * to onClick. The icon changes at once on tap, while the model and database change only after a
 * success reply.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.model.CW0112Response;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeGenderFragment extends BaseFragment implements View.OnClickListener {

	public static final String EXTRA_KEY_NICKNAME = "nick_name";
	private static final String TAG = "UpdateNicknameFragment";
	public LinearLayout llMainContainer, llTitlebar;
	public TextView tvTitle;
	private LinearLayout ll;
	public NumButton btn_topleft;
	public NumButton btn_topright;

	private RelativeLayout mMalePanel;
	private RelativeLayout mFemalePanel;

	private ImageView mSelectedMale;
	private ImageView mSelectedFemale;

	private ProfileProxy mProfileProxy;
	private LayoutInflater mInflater;

	private ProfileDbAdapter mProfileDbAdapter;
	private ProfileModel mProfileModel;

	/**
	 * Hides both check icons; used when the stored gender is neither MALE nor FEMALE.
	 */
	private void noGendar() {
		mSelectedMale.setVisibility(View.INVISIBLE);
		mSelectedFemale.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows exactly one icon: true shows male and hides female, false does the reverse.
	 */
	private void showGendar(boolean isSelectedMale) {
		if (isSelectedMale) {
			mSelectedMale.setVisibility(View.VISIBLE);
			mSelectedFemale.setVisibility(View.INVISIBLE);
		} else {
			mSelectedMale.setVisibility(View.INVISIBLE);
			mSelectedFemale.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads ll and mProfileModel, so it must run after onCreateView; a null active profile would
	 * throw at the gender check below.
	 */
	@Override
	protected void findView() {
		llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
		tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
		tvTitle.setText("性别");

		btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);

		mMalePanel = (RelativeLayout) ll.findViewById(R.id.male_panel);
		mFemalePanel = (RelativeLayout) ll.findViewById(R.id.female_panel);

		mSelectedMale = (ImageView) ll.findViewById(R.id.male_icon);
		mSelectedFemale = (ImageView) ll.findViewById(R.id.female_icon);

		// Initial icon state comes from the stored gender, not from any earlier tap in this
		// screen.
		if (mProfileModel.getGender() == AgentElements.Gender.MALE) {
			showGendar(true);
		} else if (mProfileModel.getGender() == AgentElements.Gender.FEMALE) {
			showGendar(false);
		} else {
			noGendar();
		}
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// A panel tap updates the icon before the request is sent, so the screen shows the new
		// choice even if the server later rejects it. Each tap sends its own request.
		switch (v.getId()) {
		case R.id.male_panel:
			showGendar(true);
			this.updateGendarToServer(AgentElements.Gender.MALE);
			break;
		case R.id.female_panel:
			showGendar(false);
			this.updateGendarToServer(AgentElements.Gender.FEMALE);
			break;
		case R.id.btn_topleft:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The profile is fetched once; the callback later mutates this same instance before saving
		// it.
		mProfileDbAdapter = ProfileDbAdapter.getInstance(getActivity());
		mProfileModel = AccountListCache.getInstance(
				getActivity().getApplicationContext()).getActiveProfile();
		mProfileProxy = new ProfileProxy(getActivity());
		mInflater = inflater;
		ll = (LinearLayout) inflater.inflate(R.layout.change_gendar_fragment,container, false);
	    return ll;
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {
		btn_topleft.setOnClickListener(this);
		mMalePanel.setOnClickListener(this);
		mFemalePanel.setOnClickListener(this);
	}

	/**
	 * One Gson instance both serialises the request map and parses the reply body.
	 */
	private Gson gson = new Gson();

	private void updateGendarToServer(final AgentElements.Gender gender) {

		// Request body holds USER_ID and SEX; MALE maps to "0" and any other gender, FEMALE
		// included, maps to "1".
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("USER_ID", this.mProfileModel.getSysUserId());
		if (gender == AgentElements.Gender.MALE) {
			valueMap.put("SEX", "0");
		} else {
			valueMap.put("SEX", "1");
		}
		RemotePostService.IPostTask callBack = new RemotePostService.IPostTask() {

			@Override
			public void callBack(String returnJson, String jsonObject) {
				LogUtil.log(TAG, jsonObject);
				LogUtil.log(TAG, returnJson);

				try {
					JSONObject obj = new JSONObject(returnJson);
					String rtnCode = obj.getString("rtnCode");
					obj.getString("rtnMsg");
					if ("000000".equals(rtnCode)) {
						CW0112Response res = gson.fromJson(jsonObject,
								CW0112Response.class);
						// A non-null ptv triggers an image toast showing its points_count.
						if (res.ptv != null) {
							if (res.ptv != null) {
								DialogUtil
										.imgtoast(
												mContext,
												"第一次设置性别成功",
												res.ptv.points_count);
							}
						}

						// The in-memory model is updated first, then the same object is written to
						// the database.
						if (mProfileModel != null) {
							mProfileModel.setGender(gender);

							mProfileDbAdapter
									.insertOrUpdateProfile(
											mContext.getApplicationContext(),
											mProfileModel);
						}

					}
				} catch (Exception e) {
					// On any exception the stack trace is printed only; the icon already shown is
					// left as it is.
					e.printStackTrace();
				}

			}
		};
		RemotePostService httpTask = new RemotePostService(mContext, callBack,
				false, false, 0);
		httpTask.execute(GTServerConfig.getBasicUrl(), "CW0112", "{}",
				gson.toJson(valueMap));
	}
}
