/*
 * Cursor-backed picker list that tracks which friends the user has ticked, in three parallel lists
 * of models, msisdns and nicknames. Row clicks toggle one friend, and selectAllFriend or
 * cancelSelectAll change every row at once. bindView shows a section header only on the first row
 * of each section and sets the checkmark from the id list. Callers read the selection as lists or
 * as comma-joined strings.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.dalnovex.goutong.model.FriendModel;

import java.util.ArrayList;
import java.util.List;

public class FriendsPickerAdapter extends FriendsPickerListAdapter implements AdapterView.OnItemClickListener
{
    /**
     * The three lists stay in step: every add or remove below touches all of them, in the same
     * order.
     */
    private List<String> mSelectedFriendsIds = new ArrayList<String>();
    private List<String> mSelectedFriendsName = new ArrayList<String>();
    private List<FriendModel> mSelectedFriendsModels = new ArrayList<FriendModel>();

    public FriendsPickerAdapter(Context context, Cursor c)
    {
        super(context, c);
        setCombiningNewMessage(false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);
        // Column 4 holds the string whose presence in mSelectedFriendsIds decides the row's
        // checkmark.
        String jid = cursor.getString(4);
        int pos = cursor.getPosition();
        FriendPickerListItemView itemView = (FriendPickerListItemView) view;
        int section = getSectionForPosition(pos);
        // Example: if rows 0–2 are in section 0 and row 3 starts section 1, rows 0 and 3 show
        // headers and rows 1, 2 and 4 hide them.
        if (getPositionForSection(section) == pos)
        {
            CharSequence title = (CharSequence) getSections()[section];
            itemView.showHeader(title);

        }
        else
        {
            // 将分组头部隐藏
            itemView.hideHeader();
        }

        itemView.setChecked(isFriendSelected(jid));
    }

    /**
     * Deselects only friends among the adapter's current rows; selections outside those rows stay.
     */
    public void cancelSelectAll()
    {
        for (int i = 0; i < getCount(); i++)
        {
            FriendModel friendModel = getFriendModel(i);
            if (isFriendSelected(friendModel))
            {
                mSelectedFriendsModels.remove(friendModel);
                mSelectedFriendsIds.remove(friendModel.getMsisdn());
                mSelectedFriendsName.remove(friendModel.getNickName());
            }
        }
    }

    public List<String> getSelectedFriendIds()
    {
        return mSelectedFriendsIds;
    }

    public List<FriendModel> getSelectedFriendModels()
    {
        return mSelectedFriendsModels;
    }

    /**
     * Joins the ids in selection order, e.g. "a","b","c" becomes "a,b,c"; with nothing selected
     * the result is empty.
     */
    public String getSelectedFriendStr()
    {
        String resultStr = "";
        for (String id : mSelectedFriendsIds)
        {
            if (!resultStr.isEmpty())
            {
                resultStr = resultStr + "," + id;
            }
            else
            {
                resultStr = id;
            }
        }
        return resultStr;
    }

    public String getSelectedNameStr()
    {
        String resultStr = "";
        for (String name : mSelectedFriendsName)
        {
            if (!resultStr.isEmpty())
            {
                resultStr = resultStr + "," + name;
            }
            else
            {
                resultStr = name;
            }
        }
        return resultStr;
    }

    /**
     * Matches by FriendModel.equals, while the String overload matches the stored id strings.
     */
    public boolean isFriendSelected(FriendModel friend)
    {
        return mSelectedFriendsModels.contains(friend);
    }

    public boolean isFriendSelected(String jid)
    {
        return mSelectedFriendsIds.contains(jid);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        FriendModel friendModel = getFriendModel(position);
        FriendPickerListItemView itemView = (FriendPickerListItemView) view;
        // Toggles on msisdn membership and updates the clicked view directly, so no
        // notifyDataSetChanged is needed.
        if (isFriendSelected(friendModel.getMsisdn()))
        {
            mSelectedFriendsModels.remove(friendModel);
            mSelectedFriendsIds.remove(friendModel.getMsisdn());
            mSelectedFriendsName.remove(friendModel.getNickName());
            itemView.setChecked(false);
        }
        else
        {
            mSelectedFriendsModels.add(friendModel);
            mSelectedFriendsIds.add(friendModel.getMsisdn());
            mSelectedFriendsName.add(friendModel.getNickName());
            itemView.setChecked(true);
        }

    }

    /**
     * Skips friends already selected, so repeated calls add no duplicates.
     */
    public void selectAllFriend()
    {
        for (int i = 0; i < getCount(); i++)
        {
            FriendModel friendModel = getFriendModel(i);
            if (!isFriendSelected(friendModel))
            {
                mSelectedFriendsModels.add(friendModel);
                mSelectedFriendsIds.add(friendModel.getMsisdn());
                mSelectedFriendsName.add(friendModel.getNickName());
            }
        }
    }
}
