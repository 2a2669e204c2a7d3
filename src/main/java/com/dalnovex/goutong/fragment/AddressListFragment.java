/*
 * Lets the user pick a location in two levels, first a province and then one of its cities, with
 * both lists read through FileUtil from Provinces.xml or Cities.xml. mAddressClass holds the level
 * (0 for provinces, 1 for cities) and mParentId holds the chosen province; getData uses both to
 * choose the file and the rows. Tapping a city sends its ID through ProfileProxy.updateProfile. On
 * success, the cached ProfileModel and the local profile table are updated, and a Handler message
 * pops the fragment. The back button steps from cities back to provinces, or leaves the screen
 * when already at the province level.
 */
package com.dalnovex.goutong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.PersonalInfoActivity;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.model.AddressItem;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.proxy.ProfileProxy.ProfileProxyCallback;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.widget.NumButton;

import java.util.List;

/**
 * 该类为所在地选择界面（省、市两级）。
 */
public class AddressListFragment extends BaseFragment implements
		OnItemClickListener, OnClickListener {
	private static final String TAG = AddressListFragment.class.getSimpleName();
	public LinearLayout llTitlebar;
	public TextView tvTitle;
	public NumButton btn_topleft;
	public NumButton btn_topright;
	private View fragmentView;
	/**
	 * The active profile, taken from AccountListCache in onCreateView. Its user id and gender are
	 * resent unchanged with the new location, and its country is overwritten after the server
	 * accepts the update.
	 */
	private ProfileModel mProfileModel;

	private ProfileDbAdapter mProfileDbAdapter;
	private ProfileProxy mProfileProxy;

	private ListView mListView;
	private AddressListAdapter mAddressListAdapter;
	/**
	 * Current level: 0 lists provinces and 1 lists cities. The code here only ever sets it to 0 or
	 * 1.
	 */
	private int mAddressClass = 0;
	/**
	 * ID of the tapped province that getData filters cities by; it is empty at the province level.
	 */
	public String mParentId = "";
	public String mParentName = "";

	/**
	 *  按当前级别读取所在地数据
	 * @param parentId 上级地区ID
	 * @return  AddressItem列表
	 */
	private List<AddressItem> getData(String parentId) {
		// Level 0 reads Provinces.xml and any other level reads Cities.xml. The level and parentId
		// are passed through so FileUtil can select the rows, for example the cities of the
		// province chosen in onItemClick.
		return FileUtil.getAddressDataSet(
				mAddressClass == 0 ? "Provinces.xml" : "Cities.xml",
				mAddressClass, parentId, getActivity());
	}

	/**
	 * The adapter is filled before it is attached because getCount reads its list directly. For
	 * that reason onCreateView creates mAddressListAdapter before calling this.
	 */
	private void initView(LayoutInflater inflater, View view) {
		mListView = (ListView) view.findViewById(R.id.address_list);
		mListView.setOnItemClickListener(this);
		mAddressListAdapter.setAddressSet(getData(mParentId));
		mListView.setAdapter(mAddressListAdapter);

	}

	// 地址保存成功后返回上一界面

	private final Handler mListItemHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The fragment may already be detached when the message arrives, and getActivity then
			// returns null.
			if (getActivity() == null) {
				return;
			}
			// Pop first, then show the activity's main container again when PersonalInfoActivity
			// hosts this screen (MainActivity has no such container).
			getActivity().getSupportFragmentManager().popBackStack();
			if (getActivity() instanceof PersonalInfoActivity)
				((PersonalInfoActivity) getActivity()).showMainContainer(true);
		};
	};

	// 保存地址信息至服务器
	private void updateAddressToServer(final String address) {
		// The application context is captured before the asynchronous call, so onSuccess can still
		// write the database if the fragment has been detached meanwhile.
		final Context appContext = getActivity().getApplicationContext();
		// Sends the user id and gender from the current profile together with the chosen city ID;
		// the last two profile arguments are passed as null.
		mProfileProxy.updateProfile(mProfileModel.getSysUserId(),
				mProfileModel.getGender(), address, null, null,
				new ProfileProxyCallback() {

					@Override
					public void onSuccess() {
						if (mProfileModel != null) {
							mProfileModel.setCountry(address); // 更新profile model
														// 里面的所在地
						}

						// Persists the updated model so that a later read of the profile table
						// sees the new location.
						mProfileDbAdapter.insertOrUpdateProfile(appContext, mProfileModel);

						// Resets the level to provinces before the pop message is sent.
						mAddressClass = 0;
						mListItemHandler.sendEmptyMessage(0);
					}

					@Override
					public void onSuccess(Object output) {

					}

					// A failed update is ignored: the list stays on the city level and no message
					// is shown.
					@Override
					public void onFailed(int errorNumber) {

					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Everything initView and the callbacks rely on is created here, before the layout is
		// inflated and initView fills the list.
		mProfileDbAdapter = ProfileDbAdapter.getInstance(getActivity());
		mProfileModel = AccountListCache.getInstance(
				getActivity().getApplicationContext()).getActiveProfile();
		mProfileProxy = new ProfileProxy(getActivity());
		mAddressListAdapter = new AddressListAdapter(getActivity());

		fragmentView = inflater.inflate(R.layout.address_list_fragment,
				container, false);

		initView(inflater, fragmentView);
		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// Drops the listener and adapter from the list view so it no longer holds this fragment or
		// its data once the view is destroyed.
		if(mListView != null){
			mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's getItemId returns 0 for every row, so this check passes for all of its
		// rows.
		if (-1 != id) {
			// At the province level, the tap moves to level 1, records the province, and reloads
			// the same adapter in place instead of creating a new one.
			if (mAddressClass == 0) {
				mAddressClass++;
				mParentId = ((AddressItem) parent.getAdapter().getItem(position))
						.getID();
				mParentName = ((AddressItem) parent.getAdapter()
						.getItem(position)).getAddressName();

				mAddressListAdapter.setAddressSet(getData(mParentId));
				mAddressListAdapter.notifyDataSetChanged();
			} else {
				// At the city level, the tapped city's ID is the value sent to the server.
				String id_0 = ((AddressItem) parent.getAdapter().getItem(
						position)).getID();
				// The city's area code, the form that registration, the city requests and the
				// screens that show the address use.
				updateAddressToServer(id_0);
			}
		}
	}

	@Override
	protected void findView() {
		llTitlebar = (LinearLayout) fragmentView.findViewById(R.id.top_title);
		tvTitle = (TextView) fragmentView.findViewById(R.id.tv_toptitle);
		tvTitle.setText("所在地");
		btn_topleft = (NumButton) fragmentView.findViewById(R.id.btn_topleft);
		btn_topleft.setText("");
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topright = (NumButton) fragmentView.findViewById(R.id.btn_topright);
		btn_topright.setVisibility(View.GONE);

	}

	/**
	 * Shows the list set through setAddressSet. getCount and getItem dereference that list, so
	 * setAddressSet must be called before the adapter is attached to a ListView.
	 */
	public class AddressListAdapter extends BaseAdapter {
		private final String TAG = "AddressListAdapter";
		private LayoutInflater mInflater;
		List<AddressItem> mAddressSet;

		public AddressListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		private class Holder {
			TextView addressName;
			ImageView moreIcon;
		}

		public void setAddressSet(List<AddressItem> addressSet) {
			mAddressSet = addressSet;
		}

		@Override
		public int getCount() {
			return mAddressSet.size();
		}

		@Override
		public AddressItem getItem(int position) {
			return mAddressSet.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, which onItemClick depends on to pass its -1 check.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new Holder is built on every call, but for a recycled row it is replaced by the
			// one stored in the view's tag. The holder's views are looked up only when a row is
			// first inflated.
			Holder holder = new Holder();
			if (convertView == null) {
				// Inflated with a null root, so the row's layout parameters come from the ListView
				// when it adds the row.
				convertView = mInflater.inflate(R.layout.address_list_item,
						null);
				holder.addressName = (TextView) convertView
						.findViewById(R.id.address_name);
				holder.moreIcon = (ImageView) convertView
						.findViewById(R.id.more_icon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			AddressItem addressItem = mAddressSet.get(position);
			holder.addressName.setText(addressItem.getAddressName());
			return convertView;
		}
	}

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {
		// Only the back button is wired here; list taps were connected in initView.
		btn_topleft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			// At the province level, back leaves the screen and shows PersonalInfoActivity's main
			// container again, in the same way as the success handler.
			if (mAddressClass == 0) {
				getActivity().getSupportFragmentManager().popBackStack();
				if (getActivity() instanceof PersonalInfoActivity)
					((PersonalInfoActivity) getActivity()).showMainContainer(true);
			} else {
				// At the city level, back returns to the province list in place by clearing the
				// parent ID and reloading level 0.
				mAddressClass = 0;
				mParentId = "";
				mAddressListAdapter.setAddressSet(getData(mParentId));
				mAddressListAdapter.notifyDataSetChanged();
			}

			break;
		}
	}

}
