/*
 * Lists the city contacts for the city of the active profile, using the profile's country value as
 * the city code. onCreateView reads that code and fetches the contacts from the server with
 * request CW0124. On success the callback saves them to the local database under the code and
 * tells list loader 0 to re-query, so the adapter shows database rows rather than the parsed list.
 * An empty result shows the no-contact panel and hides the alphabet bar instead. Tapping a row
 * opens CityContactDetailFragment for that contact's id on the back stack. With no active profile
 * no request is made and dbAdapter stays unset.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.CityContactListAdapter;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.friend.FriendsEntryListFragment;
import com.dalnovex.goutong.model.CityContactsItem;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CityContactsFragment extends FriendsEntryListFragment<CityContactListAdapter> implements View.OnClickListener,AdapterView.OnItemClickListener {

    private Context mContext;
    private ProfileModel profileModel;
    private Gson gson = new Gson();
    /**
     * Replaced by the parsed server reply in the query callback; the list itself is filled from
     * the database, not from this field.
     */
    private List<CityContactsItem> mlist;
    private String cityCode;
    CityContactDbAdapter dbAdapter;
    private ListView lvContent;
    private View noContactPanel;

    /**
     * Only rtnCode "000000" changes the screen; other codes and JSON errors leave it as it was,
     * apart from the printed stack trace.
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
                        // If data is empty or JSON null, Gson returns null, which is treated as an
                        // empty list.
                        mlist = gson.fromJson(data, new TypeToken<List<CityContactsItem>>() {
                        }.getType());
                        if (mlist != null && mlist.size() > 0) {
                            // Rows are stored before the loader is told, so its re-query already
                            // sees them.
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
        // The reply can arrive after the fragment has left its activity; without one there is no
        // list to refresh, so it returns early.
        if (getActivity() == null) {
            return;
        }

        // Tell the list loader that the content has changed so it re-queries
        final Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.onContentChanged();
        }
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
    }

    @Override
    protected void findView() {
        lvContent = (ListView) ll.findViewById(R.id.friends_list);
        final View contactSearchPanel = ll
                .findViewById(R.id.search_parent);
        noContactPanel = ll.findViewById(R.id.no_contact_layout);
    }

    private LayoutInflater mInflater;
    private View ll;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // ll is kept because findView looks up the list and panels inside it.
        ll = inflater.inflate(R.layout.city_contact_list_fragment, container, false);
        return ll;
    }

    @Override
    protected void onCreateView(LayoutInflater _inflater, ViewGroup container) {
        this.mInflater = _inflater;
        // findView below reads ll, which inflateView sets.
        super.onCreateView(_inflater, container);
        mContext = getActivity().getApplicationContext();
        mlist = new ArrayList<CityContactsItem>();
        findView();
        profileModel = AccountListCache.getInstance(
                getActivity().getApplicationContext()).getActiveProfile();
        if (profileModel != null) {
            // The profile's country value serves as the city code for both the request and the
            // database insert.
            cityCode = profileModel.getCountry();
            dbAdapter = CityContactDbAdapter.getInstance(mContext);
            queryCityContacts(cityCode);
        }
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
        return "好友_城市联系人列表";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // The row position indexes the adapter's own items, so the id comes from the shown
        // database row.
        CityContactsItem item = getAdapter().getCityContactsItem(position);
        toCityContactDetailFragment(String.valueOf(item.getId()));
    }

    private void toCityContactDetailFragment(String id) {
        CityContactDetailFragment fragment = new CityContactDetailFragment(id);
        FragmentManager fragmentManager  = getActivity()
                .getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // On the back stack, so popBackStack in the detail screen returns to this list.
        trans.addToBackStack("citycontactsfragment");
        trans.replace(R.id.fragment_container, fragment);
        // Unlike commit, this does not throw if the activity state is already saved, but the
        // change may then be lost on recreation.
        trans.commitAllowingStateLoss();
    }

}
