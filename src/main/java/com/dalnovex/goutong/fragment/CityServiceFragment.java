/*
 * Shows the city service accounts for the active profile's city and opens the one the user taps.
 * When the view is created, it reads the active profile and posts the city code to the server. On
 * success, it stores the returned list through CityServiceDbAdapter and tells loader 0 that its
 * content changed, so the list can reload. A tap first reports the visit to the server, which may
 * answer with a points reward. It then routes by the item's home page and home type: the lottery
 * screen, an installed external app with its home page in a browser as the fallback, or an in-app
 * detail fragment.
 */
package com.dalnovex.goutong.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.LotteryActivity;
import com.dalnovex.goutong.adapter.CityServiceListAdapter;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityServiceDbAdapter;
import com.dalnovex.goutong.friend.FriendsEntryListFragment;
import com.dalnovex.goutong.model.CityServiceItem;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.model.VertifyCityServiceCoinsResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 描述：城市服务号界面
 */
public class CityServiceFragment extends
        FriendsEntryListFragment<CityServiceListAdapter> implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Chooses how the "#lotterypage" item opens: true starts LotteryActivity, and false swaps
     * LotteryFragment2 into fragment_container on the back stack. The field is static, so every
     * instance shares the choice.
     */
    static boolean use_lottery_activity = true;
    private ListView lvContent;
    private LayoutInflater mInflater;
    private Context mContext;
    private View noContactPanel;
    /**
     * Root view assigned by inflateView; findView searches its children here, so findView needs it
     * to be set first.
     */
    private View ll;

    /**
     * Active account profile read in onCreateView. When it is null, no query is made and oldmid,
     * cityCode and dbAdapter stay null.
     */
    private ProfileModel curProfile;
    private Gson gson = new Gson();

    /* 当前账号的系统用户id */
    private String oldmid;
    /**
     * City code sent with the query, taken from the profile's getCountry() value.
     */
    private String cityCode;
    /**
     * Starts empty and is replaced by the list parsed from the server's reply.
     */
    private List<CityServiceItem> mlist;
    /**
     * Assigned only when a profile exists, which is also the only case in which queryCityServices
     * runs and uses it.
     */
    CityServiceDbAdapter dbAdapter;


    /**
     * 初始化界面并查询当前城市的服务号
     */
    @Override
    protected void onCreateView(LayoutInflater inflater, ViewGroup container) {
        // 更新子类的mInflater
        this.mInflater = inflater;
        super.onCreateView(inflater, container);
        mContext = getActivity().getApplicationContext();
        mlist = new ArrayList<>();

        // findView reads ll, so it relies on inflateView having already set it.
        findView();
        curProfile = (ProfileModel) AccountListCache
                .getInstance(getActivity().getApplicationContext())
                .getActiveProfile();
        if (curProfile != null) {
            oldmid = curProfile.getSysUserId();
            cityCode = curProfile.getCountry();
            dbAdapter = CityServiceDbAdapter.getInstance(mContext);
            // The result is not available here; the list is filled later in the request's
            // callback.
            queryCityServices(cityCode);
        }
    }




    /**
     * 方法描述：InflateView
     */
    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // 通过布局文件导入
        View contactsView = inflater.inflate(R.layout.city_service_list_fragment,
                container, false);
        // Kept so findView can look up views in this layout.
        ll = contactsView;
        return ll;
    }


    /**
     * 方法描述：创建id
     */
	protected void findView() {
        lvContent = (ListView) ll.findViewById(R.id.friends_list);
        ll.findViewById(R.id.search_parent);
        noContactPanel = ll.findViewById(R.id.no_contact_layout);
    }


    @Override
    public String getUmsAgentPageName() {
        return "好友_城市服务号列表";
    }

    /**
     * 方法描述：创建监听器
     */
    protected void setListener() {
        // Only the item listener is registered here; taps on list rows go to onItemClick.
        lvContent.setOnItemClickListener(this);
    }

    /**
     * 方法描述：抽象方法，创建适配器
     */
    protected CityServiceListAdapter createListAdapter() {
        CityServiceListAdapter lstAdapter = new CityServiceListAdapter(getActivity(), null);
        return lstAdapter;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; it pops the back stack to the previous screen.
        switch (v.getId()) {
            case R.id.btn_topleft:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /*****
     * itemclick
     ******/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CityServiceItem cityServiceItem = getAdapter().getCityServiceItem(position);
        String service_id = String.valueOf(cityServiceItem.getId());
        // The visit is reported before navigating, wherever the tap leads. The report is skipped
        // when oldmid is empty.
        vertifyCoins(oldmid, service_id);
        // The literal home page "#lotterypage" marks the lottery entry, and it is checked before
        // the home type.
        if ("#lotterypage".equals(cityServiceItem.getHomePage())) {
            Log.i("AnimaFragment", "Goto the LotteryFragment2");
            if (use_lottery_activity) {
                Intent i = new Intent(getActivity(), LotteryActivity.class);
                startActivity(i);
            } else {
                LotteryFragment2 next = new LotteryFragment2();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, next);
                ft.addToBackStack("lotteryFragment");
                ft.commitAllowingStateLoss();
            }

        } else {
            // Home type 1 with a package name opens that external app. Type 1 without a package
            // name, and every other type, show the home page in CityServiceDetailFragment.
            if (cityServiceItem.getHomeType() == 1) {
                if (!cityServiceItem.getOsPackage().isEmpty()) {
                    openApp(cityServiceItem.getOsPackage(), cityServiceItem.getHomePage());
                } else {
                    toCityServiceDetailFragment(cityServiceItem.getName(), cityServiceItem.getHomePage());
                }
            } else {
                toCityServiceDetailFragment(cityServiceItem.getName(), cityServiceItem.getHomePage());
            }
        }
    }

    /**
     * Launches the first launcher activity found in packageName and passes the profile's phone
     * number and token as extras. reserved is the item's home page, opened instead if anything
     * fails.
     */
    private void openApp(String packageName, String reserved) {
        PackageInfo pi = null;
        try {
            // Throws NameNotFoundException when the package is not installed, which lands in the
            // catch below and opens the URL.
            pi = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);
            List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(resolveIntent, 0);

            // An empty result makes next() throw NoSuchElementException; the catch below also
            // handles this and falls back to openUrl.
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String pname = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(pname, className);

                intent.setComponent(cn);

                String mobile = curProfile.getMsisdn();
                String pwd = curProfile.getToken();
                String fingerPrint = "YOUR_FINGERPRINT_KEY";

                intent.putExtra("username", mobile);
                intent.putExtra("fingerPrint", fingerPrint);

                // Starts the other app in its own task rather than on top of this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("password", pwd);
                startActivity(intent);
            }
        } catch (Exception e) {
            // 应用未安装或无法启动时改为打开网页
            openUrl(reserved);
            e.printStackTrace();
        }

    }

    /**
     * Opens url with ACTION_VIEW. A parse problem, or no activity able to handle it, is caught and
     * ignored, so the tap does nothing.
     */
    private void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(
                    Intent.ACTION_VIEW, uri);
            startActivity(it);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        return false;
    }

    /**
     * Ignores keyCode. It returns true only when the inherited search mode is on, after closing
     * the search editor, so the key is consumed; otherwise it returns false and the caller handles
     * the key.
     */
    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        boolean bool = false;
        if (searching) {
            hideSearchEditor();
            bool = true;
        }
        return bool;
    }

    /**
     * 调用Web服务查询城市服务号
     */
    private void queryCityServices(final String city_code) {
        // Request body holds CITY_CODE plus OS_TYPE fixed at "1", serialised to JSON by Gson.
        Map<String, String> params = new HashMap<String, String>();
        params.put("CITY_CODE", city_code);
        params.put("OS_TYPE", "1");

        RemotePostService postService = new RemotePostService(mContext,
                new RemotePostService.IPostTask() {

                    @Override
                    public void callBack(String result, String data) {
                        try {
                            // result carries the status envelope with rtnCode and rtnMsg; data
                            // carries the payload.
                            JSONObject resultObject = new JSONObject(result);
                            String rtnCode = resultObject.getString("rtnCode");
                            String rtnMsg = resultObject.getString("rtnMsg");
                            // Only rtnCode "000000" counts as success; any other code leaves the
                            // screen unchanged.
                            if ("000000".equals(rtnCode)) {

                                // Replaces mlist. Gson returns null for empty input, and the check
                                // below treats null like an empty list.
                                mlist = gson.fromJson(data, new TypeToken<List<CityServiceItem>>() {
                                }.getType());
                                if (mlist != null && mlist.size() > 0) {
                                    // 插入数据库
                                    dbAdapter.insertCityServices(mlist, city_code);
                                    // After the insert, loader 0 is told its data changed so the
                                    // list can reload.
                                    refreshFriendList();
                                } else {
                                    // No services for this city: the empty panel is shown and the
                                    // alphabet bar is hidden.
                                    noContactPanel.setVisibility(View.VISIBLE);
                                    getAlphabetScrollBar().setVisibility(
                                            View.INVISIBLE);
                                }

                            }
                        } catch (JSONException e) {
                            // Malformed JSON, or a missing rtnCode or rtnMsg key, throws
                            // JSONException and shows a network-error toast.
                            e.printStackTrace();
                            DialogUtil.toast(mContext, "网络异常");
                        }
                    }
                }, false, false, 0);
        // Service code CW0126, with an empty JSON object as the third argument and the params map
        // as the body.
        postService.execute(GTServerConfig.getBasicUrl(), "CW0126", "{}",
                gson.toJson(params));

    }

    private void refreshFriendList() {
        // Replies can arrive after the fragment has left its activity, so nothing is refreshed
        // then. Nothing is refreshed either when loader 0 does not exist.
        if (getActivity() != null) {
            Loader<Cursor> loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
    }

    /**
     * 跳转城市服务号联系人详情页面
     */
    private void toCityContactDetailFragment(String id) {
        CityContactDetailFragment nextFregment = new CityContactDetailFragment(
                id);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("citycontactsfragment");
        ft.replace(R.id.fragment_container, nextFregment);
        ft.commitAllowingStateLoss();
    }

    /**
     * 跳转城市服务号页面
     */
    private void toCityServiceDetailFragment(String name, String homepage) {
        // Replaces fragment_container and records the step on the back stack, so Back returns to
        // this list. commitAllowingStateLoss lets the commit go ahead even after the activity has
        // saved its state.
        CityServiceDetailFragment nextFregment = new CityServiceDetailFragment(name, homepage);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("citycontactsfragment");
        ft.replace(R.id.fragment_container, nextFregment);
        ft.commitAllowingStateLoss();
    }

    /**
     * 增加兑换记录，并校验兑换有效性
     */
    private void vertifyCoins(final String USER_ID, final String SERVICE_ID) {
        Map<String, String> params = new HashMap<String, String>();
        // No request is sent when USER_ID is empty, for example when no profile was loaded.
        if (TextUtils.isEmpty(USER_ID)) {
            return;
        }
        params.put("USER_ID", USER_ID);
        params.put("SERVICE_ID", SERVICE_ID);

        RemotePostService postService = new RemotePostService(mContext,
                new RemotePostService.IPostTask() {

                    @Override
                    public void callBack(String result, String data) {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            String rtnCode = resultObject.getString("rtnCode");
                            String rtnMsg = resultObject.getString("rtnMsg");
                            // On success the data is parsed as VertifyCityServiceCoinsResponse. A
                            // toast with the points description and count appears only when ptv is
                            // present and its points count is non-empty; otherwise the reply is
                            // silent.
                            if ("000000".equals(rtnCode)) {
                                VertifyCityServiceCoinsResponse vertifyCityServiceCoinsResponse = gson
                                        .fromJson(
                                                data,
                                                VertifyCityServiceCoinsResponse.class);
                                if (vertifyCityServiceCoinsResponse.getPtv() != null) {
                                    if (!TextUtils.isEmpty(vertifyCityServiceCoinsResponse
                                            .getPtv().getPoints_count())) {
                                        DialogUtil
                                                .imgtoast(
                                                        mContext,
                                                        vertifyCityServiceCoinsResponse
                                                                .getPtv()
                                                                .getPoints_desc(),
                                                        vertifyCityServiceCoinsResponse
                                                                .getPtv()
                                                                .getPoints_count());
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.toast(mContext, "网络异常");
                        }
                    }
                }, false, false, 0);
        // Service code CW0127, with USER_ID and SERVICE_ID as the JSON body.
        postService.execute(GTServerConfig.getBasicUrl(), "CW0127", "{}",
                gson.toJson(params));

    }
}
