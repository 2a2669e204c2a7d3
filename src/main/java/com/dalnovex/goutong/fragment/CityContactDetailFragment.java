/*
 * Shows one city contact read from the local database by id and lets the user either chat with it
 * or, when it is not open yet, ask the server to urge it to open. The id comes in through the
 * package-private constructor and is mirrored into the arguments so onCreate can restore it after
 * recreation. onCreateView inflates the layout and fetches the database adapter and image loader,
 * which findView needs because it reads ll and starts the query. The query callback fills the
 * labels, head image and button text and stores the contact in item. onClick then reads item to
 * choose between informCityContact, which posts a request, and chatWithCityContact.
 */
package com.dalnovex.goutong.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityContactsItem;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CityContactDetailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Same text as the argument key, though the constructor and onCreate write the literal instead
     * of this constant.
     */
    public static final String CITYCONTACT_ID = "id";
    private static final String TAG = CityContactDetailFragment.class.getSimpleName();

    private String id;
    private CityContactsItem item;
    private CityContactDbAdapter dbAdapter;
    private Gson gson = new Gson();
    private RoundCornerImageView rivHead;
    private ImageLoader loader;
    private TextView tvName;
    private TextView tvDuty;
    public LinearLayout llTitlebar;
    public TextView tvTitle;
    public NumButton btn_topleft;
    public NumButton btn_topright;
    private Button btnSend;
    /**
     * Index 0 is shown when the contact's isOpen is 0 and index 1 otherwise; onClick makes the
     * same split, so the label matches the action a tap takes.
     */
    private String[] btnContent = {"催促TA开通", "马上联系TA"};

    private LayoutInflater mInflater;
    private ViewGroup ll;

    public CityContactDetailFragment() {
    }

    CityContactDetailFragment(String id) {
        this.id = id;
        // Also in the arguments, which the system keeps when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString("id", id);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreated has only its arguments.
        if (id == null && getArguments() != null) {
            id = getArguments().getString("id");
        }
    }

    @Override
    protected void setListener() {
        btnSend.setOnClickListener(this);
        btn_topleft.setOnClickListener(this);
    }

    @Override
    protected void findView() {
        tvDuty = (TextView) ll.findViewById(R.id.tvDuty);
        tvName = (TextView) ll.findViewById(R.id.tvName);
        tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
        btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);

        btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
        btnSend = (Button) ll.findViewById(R.id.btnSend);
        rivHead = (RoundCornerImageView) ll.findViewById(R.id.rivHead);
        // The result arrives in a callback, so item stays null until it runs; if the cursor is
        // null nothing is filled in and the send button does nothing.
        dbAdapter.queryCityContactByID(id, new DatabaseCallback.CursorQueryerCallBack() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                if (cursor != null) {
                    // Only the row at position 0 is read, since the lookup is by a single id.
                    item = CityContactDbAdapter.getCityContactsItem(cursor, 0);
                    if (item != null) {
                        tvTitle.setText(item.getName());
                        tvName.setText(item.getName());
                        tvDuty.setText(item.getDuty());
                        // The loader is called only for a non-empty URL, with default_head passed
                        // as the fallback drawable; with no URL the view keeps what the layout
                        // gave it.
                        if (!TextUtils.isEmpty(item.getImageUrl())) {
                            loader.displayImage(ImageUtil.getSmallImageUrl(
                                            mContext, item.getImageUrl())
                                    , rivHead, R.drawable.default_head);
                        }
                        if (item.getIsOpen() == 0) {
                            btnSend.setText(btnContent[0]);
                        } else {
                            btnSend.setText(btnContent[1]);
                        }
                    } else {
                        DialogUtil.toast(mContext, "城市联系人信息错误");
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.mInflater = _inflater;
        ll = (ViewGroup) this.mInflater.inflate(R.layout.citycontact_detail_layout,
                                               container, false);
        dbAdapter = CityContactDbAdapter.getInstance(mContext);
        loader = ImageLoader.getInstance(mContext);
        return ll;
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public String getUmsAgentPageName() {
        return "好友_城市联系人详情";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                // A tap before the query callback has stored item is ignored.
                if (item != null) {
                    if (item.getIsOpen() == 0) {
                        // The network check is made only for the urging request; the chat path
                        // opens without it.
                        if (!(((AppContext) getActivity().getApplicationContext()).getNetworkAvailable())) {
                            DialogUtil.toast(mContext, "网络未连接，请稍后再试");
                        } else {
                            informCityContact();
                        }
                    } else {
                        chatWithCityContact();
                    }
                }
                break;
            case R.id.btn_topleft:
                // Returns to the list that added this fragment with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;
        }

    }


    /**
     * The chat target is the contact's customer number, with its name and the small version of its
     * image URL.
     */
    private void chatWithCityContact() {
        KFInterfaces.startChat(getActivity(), item.getCustomerNumber(),
                item.getName(), null, false, ImageUtil.getSmallImageUrl(mContext, item.getImageUrl()));
    }

    private void informCityContact() {
        // userId starts empty so that with no active profile the isEmpty check below skips the
        // request; for example, a null profile leaves userId as "" and nothing is sent.
        String userId = "";
        ProfileModel profileModel = AccountListCache.getInstance(mContext).getActiveProfile();
        if (profileModel != null) {
            userId = profileModel.getSysUserId();
        }
        if (!userId.isEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("CONTACTS_ID", id);
            params.put("USER_ID", userId);
            // The callback parses result as JSON and shows the thanks toast only for rtnCode
            // "000000"; other codes show nothing, and unparseable text or a missing key raises
            // JSONException and shows the network-error toast.
            RemotePostService remotePostService = new RemotePostService(mContext, new RemotePostService.IPostTask() {
                @Override
                public void callBack(String result, String data) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        String rtnCode = jsonObject.getString("rtnCode");
                        String rtnMsg = jsonObject.getString("rtnMsg");
                        if ("000000".equals(rtnCode)) {
                            DialogUtil.toast(mContext, "您已催他开通，我们会及时反馈！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtil.toast(mContext, "网络异常");
                    }
                }
            }, false, false, 0);
            // The params map goes out as JSON made by Gson; for example, CONTACTS_ID "17" and
            // USER_ID "u1" become {"CONTACTS_ID":"17","USER_ID":"u1"}, in whatever order the
            // HashMap yields.
            remotePostService.execute(GTServerConfig.getBasicUrl(), "CW0125",
                    "{}", gson.toJson(params));
        }

    }
}
