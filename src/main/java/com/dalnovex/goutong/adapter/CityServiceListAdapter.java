/*
 * Feeds a cursor of city service rows into a sectioned list. createSectionIndexer scans the whole
 * cursor once to group rows into header sections, and bindView then asks that indexer which
 * section each row is in, so only the first row of a section shows its header. configureLoader
 * picks the content URI the loader queries: either all city services or a search built from the
 * current query string. newView and bindView share each row's child views through a ViewHolder
 * kept as the view tag, and getCityServiceItem turns one cursor row into a CityServiceItem model.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityServiceDbAdapter;
import com.dalnovex.goutong.friend.FriendsEntryListAdapter;
import com.dalnovex.goutong.friend.FriendsSectionIndexer;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityServiceItem;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 功能说明:城市信息列表适配器
 */
public class CityServiceListAdapter extends FriendsEntryListAdapter
{
    private boolean mCombiningNewMessage = true;

    private Uri mAddedFriendsUri = null;

    private Context mContext;
    
    //城市编码
    private String cityCode;

    //当前登录用户信息
    private ProfileModel profileModel;

    //图片加载器
    private ImageLoader loader;

    //数据库操作
    private CityServiceDbAdapter cityServiceDbAdapter;

    /**
     * Reads the current city code from shared preferences and the active profile from the account
     * cache once, at construction. The image loader and database adapter come from their
     * getInstance calls.
     */
    public CityServiceListAdapter(Context context, Cursor cursor)
    {
        super(context, cursor);
        this.mContext = context;
        cityCode = SpUtils.getStringToSp(context, "current_city_code");
        ProfileModel activeProfile = AccountListCache.getInstance(mContext.getApplicationContext()).getActiveProfile();
        profileModel = activeProfile;
        loader = ImageLoader.getInstance(context.getApplicationContext());
        cityServiceDbAdapter = CityServiceDbAdapter.getInstance(context);
    }

    /**
     * Appends a section only the first time it is seen, so sections keep the order in which their
     * first rows appear in the cursor.
     */
    private void addSection(List<String> sections, String section)
    {
        if (!sections.contains(section))
        {
            sections.add(section);
        }
    }

    /**
     * Counts rows per section key, and a missing key starts at 1; after rows A, A, B the map holds
     * A=2, B=1.
     */
    private void increaseAlphabetCount(HashMap<String, Integer> alphabetCount, String key)
    {
        if (alphabetCount.containsKey(key))
        {
            alphabetCount.put(key, alphabetCount.get(key).intValue() + 1);
        }
        else
        {
            alphabetCount.put(key, 1);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The holder was attached in newView, so every recycled view arrives here with its child
        // views already looked up.
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.tvName.setText(cursor.getString(cursor
                .getColumnIndex("name")));
        final int position = cursor.getPosition();
        // A row starts its section when the indexer's first position for that section equals the
        // row's own position. Every other row hides the header, which also clears a header left
        // visible on a recycled view.
        int section = getSectionForPosition(position);
        if (getPositionForSection(section) == position)
        {
            holder.mHeaderViewParent.setVisibility(View.VISIBLE);
            // The recommended section is stored under the key * and is labelled 推荐 rather than
            // shown as the raw character.
            if ((String) getSections()[section] == "*")
            {
                holder.mHeaderView.setText("推荐");
            }
            else
            {
                holder.mHeaderView.setText((String) getSections()[section]);
            }
        }
        else
        {
            holder.mHeaderViewParent.setVisibility(View.GONE);
        }
    //头像
    String photoUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
    // The small-size image URL is loaded only when the row has an image URL, with default_head
    // passed to the loader as its placeholder.
    if (!TextUtils.isEmpty(photoUrl))
    {
        loader.displayImage(ImageUtil.getSmallImageUrl(mContext, photoUrl),
            holder.rivHead, R.drawable.default_head);
    }
    }

    /**
     * No pinned header view is supplied for this list.
     */
    @Override
    protected View createPinnedHeaderView(Context context, ViewGroup parent)
    {
        return null;
    }

    @Override
    protected SectionIndexer createSectionIndexer(Cursor cursor)
    {
        // A null or empty cursor yields no indexer; otherwise the loop walks every row, starting
        // from the first.
        if (cursor != null && cursor.moveToFirst())
        {
            List<String> sections = new ArrayList<String>();
            HashMap<String, Integer> alphabetCount = new HashMap<String, Integer>();
            while (!cursor.isAfterLast())
            {
                // A missing or unreadable sortNumber column is caught and left at 0, so the row
                // falls back to its sortindex letter.
                Integer sortNumber = 0;
                try
                {
                    sortNumber = cursor.getInt(cursor
                            .getColumnIndex("sortNumber"));
                }
                catch (Exception e)
                {
                }
                // Any non-zero sortNumber marks a recommended row and puts it in the * section,
                // whatever its sortindex.
                String s = sortNumber == 0 ? cursor.getString(cursor
                        .getColumnIndex("sortindex")) : "*";
                // Only the first character, upper-cased, picks the section: sortindex beijing goes
                // to B, and a leading digit or symbol goes to #.
                char topChar = s.toUpperCase().charAt(0);
                String topCharStr = Character.toString(topChar);
                // 如果是大写的字母
                if (topChar >= 'A' && topChar <= 'Z')
                {
                    increaseAlphabetCount(alphabetCount, topCharStr);
                    addSection(sections, topCharStr);
                }
                else if (topChar == '*')
                {
                    increaseAlphabetCount(alphabetCount, "*");
                    addSection(sections, "*");
                }
                else
                {
                    //特殊字符放在最后
                    topCharStr = "#";
                    increaseAlphabetCount(alphabetCount, topCharStr);
                    addSection(sections, topCharStr);
                }

                // The loop leaves the cursor after its last row.
                cursor.moveToNext();
            }
            // Sections keep first-seen order. For example, rows with sortNumber 3, then sortindex
            // beijing, anhui and 9x give sections *, B, A, # with counts 1, 1, 1, 1, and the
            // counts array is filled in that same order.
            String[] sectionArray = sections.toArray(new String[sections.size()]);
            int[] counts = new int[sectionArray.length];
            for (int i = 0; i < sectionArray.length; i++)
            {
                Integer integer = alphabetCount.get(sectionArray[i]);
                if (integer != null)
                {
                    counts[i] = integer;
                }
            }
            return new FriendsSectionIndexer(sectionArray, counts);
        }
        return null;
    }

    @Override
    public FriendModel getFriendModel(int position)
    {
        return null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflates against the parent without attaching to it, so the list's layout params apply
        // and the ListView adds the view itself.
        final View view = LayoutInflater.from(context).inflate(
                R.layout.city_service_list_item, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.rivHead = (RoundCornerImageView) view
                .findViewById(R.id.rivHead);
        holder.tvName = (TextView) view.findViewById(R.id.tvName);
        holder.mHeaderViewParent = view
                .findViewById(R.id.friends_item_header_parent);
        holder.mHeaderView = (TextView) view
                .findViewById(R.id.friends_item_header_text);
        // Storing the holder as the tag lets bindView reuse these lookups for every row this view
        // later shows.
        view.setTag(holder);

        return view;
    }

    @Override
    protected void setPinnedHeaderTitle(View pinnedHeaderView,
            String headerTitle)
    {
        TextView tv = (TextView) pinnedHeaderView
                .findViewById(R.id.friends_list_header_text);
        tv.setText(headerTitle);
    }

    @Override
    public void configureLoader(CursorLoader cursorLoader)
    {
        // A null query string is treated like an empty one, and in that case the loader gets the
        // URI for all city services instead of a search URI built from the filter.
        String filter = getQueryString();
        if (filter == null)
        {
            filter = "";
        }
        if (TextUtils.isEmpty(filter))
        {
            cursorLoader.setUri(cityServiceDbAdapter.getUriCityServiceByCityCode());
        }
        else
        {
            cursorLoader.setUri(cityServiceDbAdapter
                    .getSearchCityServiceUri(filter));
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor)
    {
        // Empty and non-empty cursors both go to the superclass. A null cursor is not passed on:
        // the method returns null and the superclass keeps its current cursor.
        if(newCursor != null)
        {
            if(newCursor.getCount() > 0)
            {
                return super.swapCursor(newCursor);
            }
            else
            {
                return super.swapCursor(newCursor);
            }
        }
        else
        {
            return null;
        }
    }

    public boolean isCombiningNewMessage()
    {
        return mCombiningNewMessage;
    }

    protected Uri getAddedFriendsUir()
    {
        return mAddedFriendsUri;
    }

    public void setCombiningNewMessage(boolean combiningNewMessage)
    {
        this.mCombiningNewMessage = combiningNewMessage;
    }

    /**
     * Holds a row's looked-up child views so binding skips repeated findViewById calls.
     */
    public class ViewHolder
    {
        RoundCornerImageView rivHead;

        TextView tvName;

        View mHeaderViewParent;

        TextView mHeaderView;
    }

    /**
     * 
     * 功能说明:从数据列表中获取数据详情
     * @param position
     * @return
     */
    public CityServiceItem getCityServiceItem(int position)
    {
        // Moves the adapter's shared cursor, so position must be a valid row of a loaded cursor;
        // the cursor stays at that row afterwards.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        CityServiceItem cityServiceItem = new CityServiceItem();
        cityServiceItem.setId(cursor.getInt(cursor
                .getColumnIndex("_id")));// id
        cityServiceItem.setName(cursor.getString(cursor
                .getColumnIndex("name")));// 名称
        cityServiceItem.setCustomerNumber(cursor.getString(cursor
                .getColumnIndex("customerNumber")));// 客服号
        cityServiceItem.setCreateTime(cursor.getLong(cursor
                .getColumnIndex("createTime")));// 创建时间
        // sortNumber is the same column the section indexer uses to decide whether a row belongs
        // in the recommended section.
        cityServiceItem.setSortNumber(cursor.getInt(cursor
                .getColumnIndex("sortNumber")));// 排序标识-固定推荐类别
        cityServiceItem.setClickPoints(cursor.getInt(cursor
                .getColumnIndex("clickPoints")));// 点击率
        cityServiceItem.setHomePage(cursor.getString(cursor
                .getColumnIndex("homepage")));// 微门户首页
        cityServiceItem.setCity_code(cursor.getInt(cursor
                .getColumnIndex("city_code")));// 城市编码
        cityServiceItem.setHomeType(cursor.getInt(cursor
                .getColumnIndex("hometype")));// 首页打开类型
        cityServiceItem.setImageUrl(cursor.getString(cursor
                .getColumnIndex("imageUrl")));// 头像url
        cityServiceItem.setDescs(cursor.getString(cursor
                .getColumnIndex("desc")));// 描述
        cityServiceItem.setProvider(cursor.getString(cursor
                .getColumnIndex("provider")));// 提供商
        cityServiceItem.setSortIndex(cursor.getString(cursor
                .getColumnIndex("sortindex")));// 排序标识
        cityServiceItem.setOsPackage(cursor.getString(cursor
                .getColumnIndex("osPackage")));// 包名
        return cityServiceItem;
    }
    
}
