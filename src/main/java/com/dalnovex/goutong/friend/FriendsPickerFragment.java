/*
 * Screen where the user picks the friends a city question goes to, built on FriendsPickerAdapter.
 * The top-right button toggles between selecting every row and clearing them, and each change
 * updates the next button's label with the selected count. Confirming writes the comma-joined ids,
 * the names and the count into the hosting SendCityQuestionActivity, refreshes it and pops back.
 * The host must be that activity, because of the casts. findView depends on the layout from
 * inflateView, and setListener depends on the views from findView.
 */
package com.dalnovex.goutong.friend;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.SendCityQuestionActivity;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.widget.NumButton;

public class FriendsPickerFragment extends FriendsEntryListFragment<FriendsPickerAdapter> implements View.OnClickListener
{

    public static final String EXTRA_KEY_SELECTED_FRIENDS = "selectedfriends";

    private FriendsPickerAdapter mAdapter;

    public NumButton btn_topleft; // 返回

    public NumButton btn_topright; // 全选或取消全选

    private TextView bt_start_city_question; // 下一步按钮

    public TextView tvTitle;

    public LinearLayout llTitlebar;

    private RelativeLayout ll;

    /**
     * With size 3 the label reads "下一步(3)" in the active colour; with 0 it shows the plain label
     * in the hint colour.
     */
    private void refreshNextButton(int size)
    {
        if (size > 0)
        {
            bt_start_city_question.setText("下一步(" + size + ")");
            bt_start_city_question.setTextColor(getResources().getColor(R.color.bg_color));
        }
        else
        {
            bt_start_city_question.setText("下一步");
            bt_start_city_question.setTextColor(getResources().getColor(R.color.text_gray_hint));
        }
    }

    /**
     * If any row is unselected, every row is selected and getCount() is shown as the count;
     * otherwise all are cleared and 0 is shown. notifyDataSetChanged makes bindView redraw the
     * checkmarks.
     */
    private void setSelectedButton()
    {
        if (mAdapter.getSelectedFriendModels().size() != mAdapter.getCount())
        {
            btn_topright.setText("取消全选");
            mAdapter.selectAllFriend();
            mAdapter.notifyDataSetChanged();
            int size = mAdapter.getCount();
            refreshNextButton(size);

        }
        else
        {
            btn_topright.setText("全选");
            mAdapter.cancelSelectAll();
            mAdapter.notifyDataSetChanged();
            int size = 0;
            refreshNextButton(size);
        }
    }

    /**
     * At least one friend must be chosen; otherwise a toast is shown and the activity's fields
     * stay unchanged.
     */
    private void startQuestionActivity()
    {
        if (mAdapter.getSelectedFriendModels().size() == 0)
        {
            DialogUtil.toast(getActivity(), "请选择至少一位好友");
            return;
        }
        else
        {
            ((SendCityQuestionActivity) getActivity()).selectedFriend = mAdapter.getSelectedFriendStr();
            ((SendCityQuestionActivity) getActivity()).selectedNameStr = mAdapter.getSelectedNameStr();
            ((SendCityQuestionActivity) getActivity()).selectedFriendCount = mAdapter.getSelectedFriendModels().size();
            ((SendCityQuestionActivity) getActivity()).refreshFriendList();
            // Returns to the previous fragment within the same activity.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected FriendsPickerAdapter createListAdapter()
    {
        // The adapter reference is kept so the click handlers can read and change the selection.
        mAdapter = new FriendsPickerAdapter(getActivity(), null);
        return mAdapter;
    }

    @Override
    protected void findView()
    {
        // All views are looked up inside ll, so inflateView must have run first.
        llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);

        tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
        tvTitle.setText("选择要问的朋友");

        btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);

        btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
        btn_topright.setText("全选");
        btn_topright.setVisibility(View.VISIBLE);

        bt_start_city_question = (TextView) ll.findViewById(R.id.bt_start_city_question);

    }

    @Override
    public String getUmsAgentPageName()
    {
        return "城事_问好友";
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container)
    {
        ll = (RelativeLayout) inflater.inflate(R.layout.friends_picker_fragment, container, false);
        return ll;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_topleft:
            {
                // Back finishes the whole activity instead of popping this fragment.
                getActivity().finish();
            }
            break;
            case R.id.btn_topright:
            {
                // 全选或者取消全选
                setSelectedButton();
            }
            break;
            case R.id.bt_start_city_question:
            {
                startQuestionActivity();
            }
            break;
            default:
                break;
        }

    }

    @Override
    protected void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        super.onCreateView(inflater, container);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        super.onItemClick(parent, view, position, id);
        mAdapter.onItemClick(parent, view, position, id);
        // A click that leaves any row unselected resets the label to select-all; a click that
        // completes the selection leaves the label as it is.
        if (mAdapter.getSelectedFriendModels().size() != mAdapter.getCount())
        {
            btn_topright.setText("全选");
        }
        int size = mAdapter.getSelectedFriendModels().size();
        refreshNextButton(size);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        return false;
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event)// 捕获后退键的事件
    {
        // Returning false leaves the key event unhandled here.
        return false;
    }

    @Override
    protected void setListener()
    {
        // findView must already have run, or these fields are still null.
        btn_topleft.setOnClickListener(this);
        btn_topright.setOnClickListener(this);
        bt_start_city_question.setOnClickListener(this);
    }

}
