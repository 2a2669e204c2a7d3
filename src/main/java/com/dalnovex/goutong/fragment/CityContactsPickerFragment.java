/*
 * Lets the user pick a city contact, under a title asking which organization to ask, for the city
 * code stored in shared preferences under "current_city_code". onCreateView reads that code, gets
 * the database adapter, sets up the title bar in findView and then requests the contacts from the
 * server with CW0124. A successful reply is saved to the local database under the code and list
 * loader 0 is told to re-query; an empty reply shows the no-contact panel and hides the alphabet
 * bar. A tapped row opens CityContactDetailFragment for its id on the back stack and hides the
 * soft keyboard.
 */
package com.dalnovex.goutong.fragment;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.CityContactListAdapter;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.friend.FriendsEntryListFragment;
import com.dalnovex.goutong.model.CityContactsItem;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.NumButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CityContactsPickerFragment extends FriendsEntryListFragment<CityContactListAdapter> implements View.OnClickListener,AdapterView.OnItemClickListener {
    private Context mContext;
    private ProfileModel profileModel;
    private Gson gson = new Gson();
    private List<CityContactsItem> mlist;
    private String cityCode;
    CityContactDbAdapter dbAdapter;
    private ListView lvContent;
    private View noContactPanel;

    /**
     * Only rtnCode "000000" acts on the reply; other codes and JSON errors change nothing on
     * screen.
     */
    private void queryCityContacts(final String city_code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("CITY_CODE", city_code);
        RemotePostService remotePostService = new RemotePostService(mContext, new RemotePostService.IPostTask() {
            @Override
            public void callBack(String result, String data) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    String rtnCode = jsonObject.getString("rtnCode");
                    String rtnMsg = jsonObject.getString("rtnMsg");
                    if ("000000".equals(rtnCode)) {
                        // Gson gives null for an empty or JSON null body, which is treated like an
                        // empty list below.
                        mlist = gson.fromJson(data, new TypeToken<List<CityContactsItem>>() {
                        }.getType());
                        if (mlist != null && mlist.size() > 0) {
                            // Rows are stored under city_code before the refresh, so loader 0
                            // re-queries with them in place.
                            dbAdapter.insertCityContacts(mlist, city_code);
                            refreshFriendList();
                        } else {
                            noContactPanel.setVisibility(View.VISIBLE);
                            getAlphabetScrollBar().setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, false, false, 0);
        remotePostService.execute(GTServerConfig.getBasicUrl(), "CW0124",
                "{}", gson.toJson(params));
    }

    private void refreshFriendList() {
        // The reply may come after the fragment has left its activity; then the refresh is
        // skipped.
        if (getActivity() == null) {
            return;
        }

        // Tell the list loader that the content has changed so it re-queries
        final Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    private void toCityContactDetailFragment(String id) {
        CityContactDetailFragment fragment = new CityContactDetailFragment(id);
        FragmentManager transaction = getActivity()
                .getSupportFragmentManager();
        FragmentTransaction trans = transaction.beginTransaction();
        // On the back stack, so the detail screen's back button comes back to this picker.
        trans.addToBackStack("citycontactsfragment");
        trans.replace(R.id.fragment_container, fragment);
        // Allows the commit after the activity saved its state, at the cost of losing the change
        // if the activity is recreated.
        trans.commitAllowingStateLoss();
    }


    @Override
    protected CityContactListAdapter createListAdapter() {
        return new CityContactListAdapter(getActivity(), null/* cursor */);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
        return false;
    }


    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void setListener() {
        lvContent.setOnItemClickListener(this);
        // btn_topleft is assigned in findView, so this must run after it.
        btn_topleft.setOnClickListener(this);
    }

    public LinearLayout llTitlebar;
    public TextView tvTitle;
    public NumButton btn_topleft;
    public NumButton btn_topright;

    @Override
    protected void findView() {
        // The title bar belongs to this picker's own layout, which inflateView stores in ll.
        llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
        tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
        tvTitle.setText("选择要问的组织");
        btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
        btn_topright.setText("");
        // Only the back button is used; the right button is hidden and takes no space.
        btn_topright.setVisibility(View.GONE);

        lvContent = (ListView) ll.findViewById(R.id.friends_list);
        final View contactSearchPanel = ll
                .findViewById(R.id.search_parent);
        noContactPanel = ll.findViewById(R.id.no_contact_layout);
    }

    private LayoutInflater mInflater;
    private View ll;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        ll = inflater.inflate(R.layout.city_contact_picker_list_fragment, container, false);
        return ll;
    }

    @Override
    protected void onCreateView(LayoutInflater _inflater, ViewGroup container) {
        this.mInflater = _inflater;
        super.onCreateView(_inflater, container);
        mContext = getActivity().getApplicationContext();
        mlist = new ArrayList<CityContactsItem>();
        profileModel = AccountListCache.getInstance(
                getActivity().getApplicationContext()).getActiveProfile();
        // The city code comes from shared preferences, not from the profile.
        cityCode = SpUtils.getStringToSp(getActivity(), "current_city_code");
        // The adapter is fetched before the query starts so the reply callback can insert into it.
        dbAdapter = CityContactDbAdapter.getInstance(mContext);
        findView();
        queryCityContacts(cityCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_topleft:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    @Override
    public String getUmsAgentPageName() {
        return "城事_问组织";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        CityContactsItem item = getAdapter().getCityContactsItem(position);
        toCityContactDetailFragment(String.valueOf(item.getId()));
        // Hides the soft keyboard for the tapped row's window while the detail screen opens.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
