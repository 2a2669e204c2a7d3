/*
 * Three-page introduction shown in a ViewPager, with a row of dots marking the current page and a
 * Go button that appears only on the last page. findView builds every page and dot up front from
 * three parallel arrays. The page-change listener then keeps pageIndex, the dots and the button in
 * step. Tapping Go saves the guideisfinish property as 1, sends GUIDE_FINISH to the handler given
 * through setHandler, and pops this fragment off the back stack.
 */
package com.dalnovex.goutong.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.AccountPropertiesDbAdapter;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;

import java.util.ArrayList;

public class GuideFrament extends BaseFragment implements View.OnClickListener {
    private LinearLayout llPoint;

    private ImageView[] imageViews;
    private ImageView imageView;
    private View ll;
    private ViewPager vpContainer;
    private Button btnGo;
    private LayoutInflater mInflater;
    private static final String TAG = "GuideFrament";
    private ArrayList<View> pageViews;

    private Handler mHandler;

    /**
     * Message what-code that the owner's handler receives when the user finishes the guide.
     */
    public static final int GUIDE_FINISH = 87787656;

    /**
     * Property key saved with value 1 once the user taps Go.
     */
    public static final String GUIDE_IS_FINISH = "guideisfinish";

    /**
     * Must be called before Go is pressed; otherwise finishing only logs an error.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        ll = inflater.inflate(R.layout.guide_fragment,
                container, false);
        return ll;
    }

    /**
     * 方法描述：创建id
     */
    protected void findView() {
        vpContainer = (ViewPager) ll.findViewById(R.id.vpContainer);
        btnGo = (Button) ll.findViewById(R.id.btnGo);
        llPoint = (LinearLayout) ll.findViewById(R.id.llPoint);
        // Pages are built as soon as the views are found, so mInflater, set in onCreateView, and
        // mContext must already be available.
        initData();
    }

    /**
     * 方法描述：创建监听器
     */
    protected void setListener() {
        btnGo.setOnClickListener(this);
    }

    /**
     * title1Arrays, title2Arrays and iamgeArrays are indexed together. The loop runs over
     * iamgeArrays.length, so both title arrays need at least that many entries.
     */
    private String[] title1Arrays = {"大城小事", "精彩服务", "连接你我"};
    private String[] title2Arrays = {"即时问答", "方便生活", "尽在答应"};
    private TextView[] title1Views;
    private TextView[] title2Views;
    private int[] iamgeArrays = {R.drawable.introduce0, R.drawable.introduce1, R.drawable.introduce2};

    private void initData() {
        pageViews = new ArrayList<View>();
        imageViews = new ImageView[iamgeArrays.length];
        for (int i = 0; i < iamgeArrays.length; i++) {
            View view = mInflater.inflate(R.layout.introduce_item, null);
            ImageView ivContent = (ImageView) view
                    .findViewById(R.id.ivContent);
            TextView tvTitle1 = (TextView) view
                    .findViewById(R.id.tvTitle1);
            TextView tvTitle2 = (TextView) view
                    .findViewById(R.id.tvTitle2);
            ivContent.setImageResource(iamgeArrays[i]);
            tvTitle1.setText(title1Arrays[i]);
            tvTitle2.setText(title2Arrays[i]);
            pageViews.add(view);

            // 页面指示点
            ImageView imageView = new ImageView(mContext);
            // Dots are 20dp square, while the margins of 10 are raw pixels, because setMargins
            // takes pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIUtil.dip2px(mContext, 20), UIUtil.dip2px(mContext, 20));
            params.setMargins(10, 0, 10, 0);
            imageView.setLayoutParams(params);
            // Page 0 starts selected, so its dot starts as the star.
            if (i == 0) {
                imageView
                        .setImageResource(R.drawable.guide_star);
            } else {
                imageView.setImageResource(R.drawable.guide_ball_gray);
            }
            imageViews[i] = imageView;
            llPoint.addView(imageView);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(pageViews);
        vpContainer.setAdapter(adapter);
        vpContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Stored for onPageScrollStateChanged, which gets no position of its own.
                pageIndex = position;
                // All dots are reset to gray, then the selected dot becomes the star.
                for (int i = 0; i < pageViews.size(); i++) {
                    imageViews[i].setImageResource(R.drawable.guide_ball_gray);
                }
                imageViews[position].setImageResource(R.drawable.guide_star);
                // With three pages, only position 2 shows the Go button.
                if (position == pageViews.size() - 1) {
                    btnGo.setVisibility(View.VISIBLE);
                } else {
                    btnGo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging always hides the button. When scrolling settles or stops, the button
                // reappears if pageIndex is still the last page, for example after a drag away
                // from page 2 that snaps back.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    btnGo.setVisibility(View.GONE);
                } else if ((state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_IDLE)
                        && (pageIndex == pageViews.size() - 1)) {
                    btnGo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Current page, starting at 0 to match the pager's initial position.
     */
    private int pageIndex = 0;

    @Override
    public String getUmsAgentPageName() {
        return null;
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Serves the prebuilt page views. Each view is its own key object, so isViewFromObject
     * compares identity and destroyItem removes the same view that instantiateItem added.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        public ViewPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views != null ? views.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGo:
                // The property is written before the handler check, so it is saved even when no
                // handler is set.
                AccountPropertiesDbAdapter.getInstance(getActivity())
                        .insertProperty(GUIDE_IS_FINISH, 1);
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(GUIDE_FINISH);
                    msg.sendToTarget();
                    // The fragment leaves only after the message is sent; without a handler it
                    // stays on screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    LogUtil.logE(TAG, "mHandler is null");
                }

                break;
            default:
                break;
        }
    }

}
