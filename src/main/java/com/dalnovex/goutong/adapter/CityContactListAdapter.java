/*
 * Binds a cursor of city contacts into an alphabetic, sectioned list with a per-row button to chat
 * or to ask the contact to open service. configureLoader picks the content URI from the search
 * text; when the cursor arrives, createSectionIndexer groups rows into "*" for rows with a sort
 * number, A–Z from the sortindex column, or "#", and bindView uses that grouping to show a header
 * on the first row of each section. Each row's button gets a ContactButtonListener holding copies
 * of that row's values, since the cursor moves on after binding.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityContactDbAdapter;
import com.dalnovex.goutong.friend.FriendsEntryListAdapter;
import com.dalnovex.goutong.friend.FriendsSectionIndexer;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityContactsItem;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CityContactListAdapter extends FriendsEntryListAdapter {

    private Uri mAddedFriendsUri = null;
    private boolean mCombiningNewMessage = true;
    private Context mContext;
    private ImageLoader loader;
    private String cityCode;
    private CityContactDbAdapter cityContactDbAdapter;
    private ProfileModel profileModel;
    private Gson gson = new Gson();

    public CityContactListAdapter(Context context, Cursor csr) {

        super(context, csr);
        this.mContext = context;
        cityCode = SpUtils.getStringToSp(context, "current_city_code");

        AccountListCache profileCache = AccountListCache.getInstance(context.getApplicationContext());
        profileModel = profileCache.getActiveProfile();
        loader = ImageLoader.getInstance(context.getApplicationContext());

        cityContactDbAdapter = CityContactDbAdapter.getInstance(context);

    }


    /**
     * Keeps sections in first-seen order without duplicates, so the section list follows cursor
     * order.
     */
    private void addSection(List<String> sectionList, String section) {
        if (sectionList.contains(section)) {
            return;
        }
        sectionList.add(section);
    }

    /**
     * Counts rows per section key; a key's first row sets it to 1.
     */
    private void increaseAlphabetCount(HashMap<String, Integer> sectionSizeMap, String alphabet) {
        if (sectionSizeMap.containsKey(alphabet)) {
            int count = sectionSizeMap.get(alphabet);
            sectionSizeMap.put(alphabet, count + 1);
        } else {
            sectionSizeMap.put(alphabet, 1);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor csr) {
        // The holder comes from the tag set in newView, so bindView relies on views created by
        // this adapter.
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String name = csr.getString(csr.getColumnIndex("name"));
        holder.tvName.setText(name);

        String duty = csr.getString(csr.getColumnIndex("duty"));
        holder.tvDuty.setText(duty);

        // The header shows only on a row whose position equals the start of its section, e.g. the
        // first of three "A" rows.
        int position = csr.getPosition();
        int index = getSectionForPosition(position);
        if (getPositionForSection(index) == position) {
            holder.mHeaderViewParent.setVisibility(View.VISIBLE);
            // Reference comparison matches because createSectionIndexer stores the recommended
            // section as the same "*" literal, and interned literals share one object; that
            // section gets its own title instead of the symbol.
            if (getSections()[index] == "*") {
                holder.mHeaderView.setText("推荐");
            } else {
                holder.mHeaderView.setText((String) getSections()[index]);
            }
        } else {
            holder.mHeaderViewParent.setVisibility(View.GONE);
        }

        // Read now and handed to the listener, which keeps this row's values after the cursor
        // moves to other rows.
        final String mPeer = csr.getString(csr.getColumnIndex("_id"));
        final String customerNum = csr.getString(csr.getColumnIndex("customerNumber"));
        final String imageUrl = csr.getString(csr.getColumnIndex("imageUrl"));

        //头像图片加载
        if (!TextUtils.isEmpty(imageUrl)) {
            loader.displayImage(
                    ImageUtil.getSmallImageUrl(mContext, imageUrl),
                    holder.rivHead,
                    R.drawable.default_head);
        } else {
            holder.rivHead.setImageResource(R.drawable.default_head);
        }

        // isOpen 0 gets the inform icon and a listener that posts a request; any other value gets
        // the chat icon and a listener that opens chat, with the small avatar URL as its image
        // path.
        int isOpen = csr.getInt(csr.getColumnIndex("isOpen"));

        if (isOpen == 0) { //城市联系人未开通

            holder.bt_open_contact.setImageResource(R.drawable.ic_inform_city_contact);
            holder.bt_open_contact.setOnClickListener(new ContactButtonListener(false, mPeer, customerNum, name, ""));

        } else { // 城市联系人已开通

            holder.bt_open_contact.setImageResource(R.drawable.ic_chat_city_contact);
            holder.bt_open_contact.setOnClickListener(new ContactButtonListener(true, mPeer, customerNum, name, ImageUtil.getSmallImageUrl(mContext, imageUrl)));
        }
    }

    @Override
    public void configureLoader(CursorLoader cursorLoader) {
        // A null query is treated as empty, so an empty or absent search loads the contacts by
        // city code and any text switches to the search URI for that text.
        String constraint = getQueryString();
        if (constraint == null) {
            constraint = "";
        }

        if (TextUtils.isEmpty(constraint)) {
            cursorLoader.setUri(cityContactDbAdapter.getUriCityContactByCityCode());
        } else {
            cursorLoader.setUri(cityContactDbAdapter.getSearchCityContactUri(constraint));
        }
    }

    @Override
    protected View createPinnedHeaderView(Context context, ViewGroup parent) {
        return null;
    }

    @Override
    protected SectionIndexer createSectionIndexer(Cursor cursor) {
        // Returns null when the cursor is null or empty; otherwise walks every row once, leaving
        // the cursor after the last row.
        String sections = "";
        SectionIndexer indexer = null;
        if (cursor != null && cursor.moveToFirst()) {
            List<String> sectionList = new ArrayList<String>();
            HashMap<String, Integer> sectionSizeMap = new HashMap<String, Integer>();

            while (!cursor.isAfterLast()) {

                Integer sortNumber = 0;

                // If reading sortNumber throws, it stays 0 and the row is grouped by its
                // sortindex.
                try {
                    sortNumber = cursor.getInt(cursor.getColumnIndex("sortNumber"));
                } catch (Exception localException) {
                }

                // 有排序号的联系人归入推荐分组
                if (sortNumber == 0) {
                    sections = cursor.getString(cursor.getColumnIndex("sortindex"));
                } else {
                    sections = "*";
                }

                // Only the first character counts, uppercased: sortindex "wang" goes to "W", "3d"
                // to "#", and any row with sortNumber 5 to "*".
                char s = sections.toUpperCase().charAt(0);
                String alphabet = Character.toString(s);
                if ((s >= 'A') && (s <= 'Z')) {
                    increaseAlphabetCount(sectionSizeMap, alphabet);
                    addSection(sectionList, alphabet);
                } else if (s == '*') {
                    increaseAlphabetCount(sectionSizeMap, "*");
                    addSection(sectionList, "*");
                } else {
                    increaseAlphabetCount(sectionSizeMap, "#");
                    addSection(sectionList, "#");
                }
                cursor.moveToNext();
            }
            // Section names and their row counts go to the indexer as two arrays in the same
            // order, e.g. ["*","A","B"] with [2,4,1].
            String[] sectionArrays = (String[]) sectionList.toArray(new String[sectionList.size()]);
            int[] sectionCountArrays = new int[sectionArrays.length];
            for (int i = 0; i < sectionArrays.length; i++) {
                Integer count = (Integer) sectionSizeMap.get(sectionArrays[i]);
                if (count != null) {
                    sectionCountArrays[i] = count.intValue();
                }
            }
            indexer = new FriendsSectionIndexer(sectionArrays, sectionCountArrays);
        }

        return indexer;
    }

    protected Uri getAddedFriendsUir() {
        return mAddedFriendsUri;
    }

    /**
     * 获得城市联系人对象
     */
    public CityContactsItem getCityContactsItem(int position) {
        // Moves the adapter's own cursor, so its position is left at this row after the call; each
        // column is read by name into a new CityContactsItem.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        CityContactsItem item = new CityContactsItem();
        item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        item.setCity_code(cursor.getInt(cursor.getColumnIndex("city_code")));
        item.setCustomerNumber(cursor.getString(cursor.getColumnIndex("customerNumber")));
        item.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
        item.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
        item.setIsOpen(cursor.getInt(cursor.getColumnIndex("isOpen")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        item.setSortIndex(cursor.getString(cursor.getColumnIndex("sortindex")));
        item.setSortNumber(cursor.getInt(cursor.getColumnIndex("sortNumber")));
        return item;
    }

    @Override
    public FriendModel getFriendModel(int position) {
        return null;
    }


    public boolean isCombiningNewMessage() {
        return mCombiningNewMessage;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with parent and false so layout params come from the list without attaching the
        // row; the holder tagged here is what bindView reads back.
        View view = LayoutInflater.from(context).inflate(R.layout.citycontact_list_item,
                parent, false);
        ViewHolder holder = new ViewHolder();
        holder.rivHead = (RoundCornerImageView) view.findViewById(R.id.rivHead);
        holder.tvName = (TextView) view.findViewById(R.id.tvName);
        holder.tvDuty = (TextView) view.findViewById(R.id.tvDuty);

        holder.mHeaderViewParent = view.findViewById(R.id.friends_item_header_parent);
        holder.mHeaderView = (TextView) view.findViewById(R.id.friends_item_header_text);
        holder.bt_open_contact = (ImageView) view.findViewById(R.id.bt_open_contact);
        view.setTag(holder);
        return view;
    }

    /**
     * 监听联系人按钮事件
     */
    class ContactButtonListener implements View.OnClickListener {

        /**
         * Values captured from one row at bind time; localPath is empty for unopened contacts and
         * the small avatar URL for opened ones.
         */
        private String mPeer;
        private String customerNum;
        private String displayName;
        private String localPath;
        private boolean isOpened;

        ContactButtonListener(boolean isOpened, String mPeer, String customerNum, String name, String localPath) {
            this.isOpened = isOpened;
            this.mPeer = mPeer;
            this.customerNum = customerNum;
            this.displayName = name;
            this.localPath = localPath;
        }


        private void chatWithCityContact() {
            // Opens a chat through the library call, addressing the contact by customer number and
            // showing the stored name and image path.
            KFInterfaces.startChat(mContext, customerNum, displayName, null, false, localPath);
        }

        /**
         * 告知城市联系人
         */
        private void informCityContact() {

            // With no active profile or an empty user id no request is sent, so nothing is shown
            // to the user.
            String userId = "";
            ProfileModel profileModel = AccountListCache.getInstance(mContext).getActiveProfile();

            if (profileModel != null) {
                userId = profileModel.getSysUserId();
            }

            if (!userId.isEmpty()) {
                // The form map is serialized by Gson into a JSON string holding CONTACTS_ID and
                // USER_ID, sent as the last argument with the server URL and the request code.
                Map<String, String> formData = new HashMap<String, String>();
                formData.put("CONTACTS_ID", mPeer);
                formData.put("USER_ID", userId);

                RemotePostService myRemotePostService = new RemotePostService(mContext, new RemotePostService.IPostTask() {
                    @Override
                    public void callBack(String resultString, String requestCode) {

                        try {
                            JSONObject response = new JSONObject(resultString);

                            // getString throws JSONException when a key is missing, so a reply
                            // without rtnCode or rtnMsg ends in the network error toast; only the
                            // code "000000" shows the success toast, and any other code shows
                            // nothing.
                            String rtnCode = response.getString("rtnCode");
                            response.getString("rtnMsg");


                            if ("000000".equals(rtnCode)) {
                                DialogUtil.toast(mContext, "您已催他开通，我们会及时反馈！");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.toast(mContext, "网络异常");
                        }
                    }
                }, false, false
                        , 0);

                myRemotePostService.execute(GTServerConfig.getBasicUrl(),
                        "CW0125",
                        "{}",
                        gson.toJson(formData));

            }
        }

        @Override
        public void onClick(View v) {
            if (isOpened) { //如果开通了城市联系人，则跳转到聊天界面
                chatWithCityContact();
            } else {
                informCityContact();
            }

        }

    }

    @Override
    protected void setPinnedHeaderTitle(View header, String title) {
        // Fills the header's title view found by its id; the header passed in must contain that
        // view.
        TextView headerTextView = (TextView) header.findViewById(R.id.friends_list_header_text);
        headerTextView.setText(title);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor is not handed to the superclass: the current cursor stays bound and null
        // is returned instead of the old cursor; any non-null cursor, empty or not, is swapped in.
        if (newCursor != null) {
            if (newCursor.getCount() > 0) {
                return super.swapCursor(newCursor);
            } else {
                return super.swapCursor(newCursor);
            }
        }
        return null;
    }

    public void setCombiningNewMessage(boolean combiningNewMessages) {
        this.mCombiningNewMessage = combiningNewMessages;
    }

    /**
     * Views found once in newView and reused on each bind of that row.
     */
    public class ViewHolder {
        RoundCornerImageView rivHead;
        TextView tvName;
        TextView tvDuty;
        View mHeaderViewParent;
        TextView mHeaderView;
        ImageView bt_open_contact;

    }
}
