package com.dalnovex.goutong.friend;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	private static final int MAX_ALPHA = 255;
	private View mHeaderView;
	private boolean mIsHeaderViewVisible;

	private int mHeaderViewWidth;

	private int mHeaderViewHeight;

	private AbsListView.OnScrollListener mOnScrollListener;

	private PinnedHeaderAdapter mAdapter;

	/**
	 * The adapter for the PinnedHeaderListView can implement this to indicate to
	 * the list view wrapper that a pinned header should be maintained for the
	 * current scroll position.
	 */
	public interface PinnedHeaderAdapter {

		/**
		 * This method should return one of PINNED_HEADER_GONE,
		 * PINNED_HEADER_VISIBLE or PINNED_HEADER_PUSHED_UP depending on whether
		 * the pinned header view should be gone, visible at the top of the list
		 * or pushed up slightly in order to make room for the header of the
		 * first visible section.
		 * 
		 * @param position
		 *            item position in the list
		 * @return resulting state
		 */
		int getPinnedHeaderState(int position);

		/**
		 * This method is invoked to configure or reconfigure the given header
		 * view. It is called internally by the PinnedHeaderListView in response
		 * to a scrolling event. The adapter should adjust the state of the
		 * header as appropriate to correctly display a section header or a
		 * section name alone.
		 * 
		 * @param header
		 *            the view that should be updated for the currently pinned
		 *            header
		 * @param position
		 *            item position
		 * @param alpha
		 *            the alpha level, where 0 means transparent and 255 means
		 *            fully opaque
		 */
		void configurePinnedHeader(View header, int position, int alpha);

		public static final int PINNED_HEADER_GONE = 0;
		public static final int PINNED_HEADER_VISIBLE = 1;
		public static final int PINNED_HEADER_PUSHED_UP = 2;
	}

	public PinnedHeaderListView(Context context) {
		super(context);
		// Registers itself as the scroll listener so the header follows scrolling.
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	// 设置是否显示头部Section
	// 以及根据滚动位置来适当的配置所显示的头部。
	public void configureHeaderView(int position) {
		//判断mHeaderView是否初始化完毕
		if (mHeaderView == null) {
			return;
		}
		// Positions that fall inside the list's own header views always hide the pinned header.
		int state = PinnedHeaderAdapter.PINNED_HEADER_GONE;
		int headerViewsCount = getHeaderViewsCount();
		if (position >= headerViewsCount) {
			// Header views are subtracted so the adapter receives its own item position.
			position -= headerViewsCount;
			state = mAdapter.getPinnedHeaderState(position);//获取当前Section的状态
		}
		switch (state) {
		//需要在HeaderView上显示分组标签
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);//设置HeaderView显示内容以及透明度
			//判断HeaderView的位置是否正常
			if (mHeaderView.getTop() != 0) {
				//重置视图大小
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			//true表示需要重新draw
			mIsHeaderViewVisible = true;
			break;
		//当前组的视图已经滑动到不可见，并且下一组到paddingTop的距离<=headerView的高度，需要对当前显示的HeaderView进行位移，和下一组的View重合。
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			// 从listview获取第一个视图子
			View firstView = getChildAt(0);
			//获取该view对于listview到paddingTop的距离
			int bottom = firstView.getBottom();
			int headerHeight = mHeaderView.getHeight();
			int y;
			int alpha;
			// While the next section's top is within one header height, the header slides up: for
			// bottom 20 and height 50, y is -30 and alpha 255 * 20 / 50 = 102.
			if (bottom < headerHeight) {
				//要划出的距离
				y = (bottom - headerHeight);
				//动态计算透明度，为了过度效果更好
				alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
			} else {
				y = 0;
				alpha = MAX_ALPHA;
			}

			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			//判断当前mHeaderView现在的位置是否偏移到了y，如果不是就重置大小
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mIsHeaderViewVisible = true;
			break;
		//当前这一组正常显示，不需要显示HeaderView
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mIsHeaderViewVisible = false;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mIsHeaderViewVisible) {
			// The header is drawn after the list children so it stays on top of them; it is not a
			// real child view, so it must be measured and laid out by hand.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Header is reset to the top after every layout, then the scroll state is applied
			// again.
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is measured with the list's own specs, so it can take the list's width.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//当滑动状况发生变化时，更新PINNED视图
		configureHeaderView(firstVisibleItem);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//只是转发给外部设置的监听器
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(this, scrollState);
		}
	}

	/**
	 * 调用Listview的setAdapter时回调的，adapter需实现PinnedHeaderAdapter
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		//类型转换，拿到实现类
		mAdapter = (PinnedHeaderAdapter) adapter;
	}

	/**
	 * Sets the {@link View} to pin to the top of the ListView
	 * 
	 * @param view
	 */
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			// Fading edges are turned off so they do not fade the pinned header at the top.
			setFadingEdgeLength(0);
		}
		// 重新请求一个布局和绘制
		requestLayout();
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		// The outside listener is stored and this view stays registered with the superclass, so
		// header updates keep running and events are forwarded.
		mOnScrollListener = onScrollListener;
		super.setOnScrollListener(this);
	}
}
