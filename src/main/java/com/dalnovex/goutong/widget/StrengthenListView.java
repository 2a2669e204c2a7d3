/*
 * A ListView that adds a pull-down header and a pull-up footer, each with an arrow, progress bar,
 * tip text and last-updated text, kept hidden by negative padding equal to its measured height.
 * onTouchEvent runs one state machine per edge: dragging past the content height (finger distance
 * divided by RATIO) moves from pull to release state, and lifting in release state switches to
 * refreshing and calls the matching listener. The host must then call onRefreshComplete or
 * onRefreshBottomComplete to return that edge to its done state and hide it again. onScroll keeps
 * the first, last and count indexes the touch code reads, and onScrollStateChanged tells the
 * adapter whether the list is moving.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.MyBaseAdapter;
import com.dalnovex.goutong.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StrengthenListView extends ListView implements AbsListView.OnScrollListener {

	private final static String TAG = "listview";
	
	/**
	 * Header states: a drag moves between DONE, PULL_To_REFRESH and RELEASE_To_REFRESH, a release
	 * enters REFRESHING, and drag and release handling are skipped in REFRESHING or LOADING.
	 */
	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;
	
	/**
	 * Footer states use the values 5 to 9 and live in statebottom, so the two edges change
	 * independently of each other.
	 */
	private final static int RELEASE_To_REFRESH_BOTTOM = 5;
	private final static int PULL_To_REFRESH_BOTTOM = 6;
	private final static int REFRESHING_BOTTOM = 7;
	private final static int DONE_BOTTOM = 8;
	private final static int LOADING_BOTTOM = 9;
	
	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 2;
	
	private LayoutInflater inflater;
	
	private LinearLayout headView;
	private LinearLayout footerView;
	
	private TextView lastUpdatedTextView;
	private TextView lastUpdatedTextViewBottom;
	private TextView tipsTextview;
	private TextView tipsTextviewBottom;
	
	private ImageView arrowImageView;
	private ImageView arrowImageViewBottom;
	private ProgressBar progressBar;
	private ProgressBar progressBarBottom;
	
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	
	private RotateAnimation animationbottom;
	private RotateAnimation reverseAnimationBottom;
	
	// 用于保证startY的值在一个完整的touch事件中只被记录一次
	private boolean isRecored;
	private boolean isRecoredBottom;
	
	/**
	 * Measured content heights of header and footer, used both as the hiding padding and as the
	 * drag threshold for release state.
	 */
	private int headContentHeight;
	private int headContentHeightbottom;
	
	/**
	 * Finger Y when a drag became eligible: for the header once the first item is visible, for the
	 * footer once the last position is visible.
	 */
	private int startY;
	private int startYBottom;
	private int firstItemIndex;
	private int lastItemIndex;
	/**
	 * totalItemCount - 1, so lastItemIndex == listCount means the last position the list reports
	 * is on screen.
	 */
	private int listCount;
	private int mTouchSlop;
	
	private int state;
	private int statebottom;
	
	/**
	 * Set on entering release state so that the next switch back to pull state plays the reverse
	 * arrow rotation; both flags are cleared on ACTION_UP.
	 */
	private boolean isBack;
	private boolean isBackBottom;
	
	/**
	 * Both start false and become true only when a listener is registered; while false,
	 * onTouchEvent skips that edge entirely.
	 */
	private boolean isRefreshable;
	private boolean isRefreshablebottom;
	private boolean isSrollBottom;
	/**
	 * Starts true; every footer step in onTouchEvent also requires it, so setDataNull(false) turns
	 * pull-up off.
	 */
	private boolean isDataNull;
	
	private OnRefreshListener refreshListener;
	private OnRefreshBottomListener refreshBottomListener;

	/**
	 * Kept so scroll state changes can be forwarded; stays null unless the MyBaseAdapter overload
	 * of setAdapter is used.
	 */
	private MyBaseAdapter myBaseAdapter;

	public StrengthenListView(Context context) {
		super(context);
		init(context);
	}

	public StrengthenListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Inflates both edge views, measures them before any layout so their heights are known, hides
	 * them with negative padding, adds them as non-selectable header and footer rows, registers
	 * the view as its own scroll listener and builds four arrow rotations.
	 */
	private void init(Context context) {
		
		inflater = LayoutInflater.from(context);
		//头部
		headView = (LinearLayout) inflater.inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		
		// The header is not laid out yet, so without this explicit measure getMeasuredHeight would
		// return 0 and the header would not be hidden.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the height pushes the content above the row, so the
		// header takes no visible space; with a height of 60 the padding is -60.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		addHeaderView(headView, null, false);
		
		//底部
		inflater = LayoutInflater.from(context);
		footerView = (LinearLayout) inflater.inflate(R.layout.footer, null);
		arrowImageViewBottom = (ImageView) footerView.findViewById(R.id.footer_arrowImageView);
		arrowImageViewBottom.setMinimumWidth(70);
		arrowImageViewBottom.setMinimumHeight(50);
		progressBarBottom = (ProgressBar) footerView.findViewById(R.id.footer_progressBar);
		tipsTextviewBottom = (TextView) footerView.findViewById(R.id.footer_tipsTextView);
		lastUpdatedTextViewBottom = (TextView) footerView.findViewById(R.id.footer_lastUpdatedTextView);
		 
		measureView(footerView);
		headContentHeightbottom =  footerView.getMeasuredHeight();
		// The footer is hidden the same way, but through negative bottom padding, so its content
		// sits below the row.
		footerView.setPadding(0, 0, 0, -1 * headContentHeightbottom);
		footerView.invalidate();
		addFooterView(footerView, null, false);
		
		// A ListView holds a single scroll listener, so a caller setting another one replaces this
		// and must forward events through childInvokeOnScroll to keep the indexes current.
		setOnScrollListener(this);
		
		// The header arrow turns to -180 degrees in 250 ms on entering release state, and
		// reverseAnimation turns it back in 200 ms; setFillAfter keeps the final angle once the
		// animation ends.
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		

		
		// The footer pair runs the other way round: reverseAnimationBottom (0 to -180) plays on
		// entering release state, animationbottom (-180 to 0) on returning to pull state.
		animationbottom = new RotateAnimation(  -180,  0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationbottom.setInterpolator(new LinearInterpolator());
		animationbottom.setDuration(250);
		animationbottom.setFillAfter(true);

		reverseAnimationBottom = new RotateAnimation(0 , -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimationBottom.setInterpolator(new LinearInterpolator());
		reverseAnimationBottom.setDuration(200);
		reverseAnimationBottom.setFillAfter(true);
		
		
		
		state = DONE;
		statebottom = DONE_BOTTOM;
		isRefreshable = false;
		isRefreshablebottom = false;
		isSrollBottom = true;
		isDataNull = true;
		mTouchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
	}
	
	/**
	 * Measures a detached view: a parent spec of 0 is UNSPECIFIED with size 0, so width is
	 * unconstrained, and height is exact only when the layout params give a positive height,
	 * otherwise the view reports its natural height.
	 */
	private void measureView(View view) {
		ViewGroup.LayoutParams microLayoutParams = view.getLayoutParams();
		if (microLayoutParams == null) {
			microLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int temp = ViewGroup.getChildMeasureSpec(0, 0, microLayoutParams.width);
		int lpHeight = microLayoutParams.height;
		int tempHeight;
		if (lpHeight > 0) {
			tempHeight = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			tempHeight = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		view.measure(temp, tempHeight);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The touch code reads these three fields to decide whether a drag may start at the top or
		// the bottom edge.
		firstItemIndex = firstVisibleItem;
		listCount = totalItemCount - 1;
		lastItemIndex = view.getLastVisiblePosition();

		if (lastItemIndex <= visibleItemCount - 1) {
			isSrollBottom = false;
		} else {
			isSrollBottom = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (null != myBaseAdapter) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				myBaseAdapter.setScrolling(false);
				myBaseAdapter.notifyDataSetChanged();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				myBaseAdapter.setScrolling(true);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				myBaseAdapter.setScrolling(true);
				break;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				LogUtil.logD(TAG, "在down时候记录当前位置");
				// 第一条显示出来且没有记录
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
					LogUtil.logD(TAG, "在down时候记录当前位置");
				}else{
					LogUtil.logD(TAG, "在down时候什么都不干");
				}
				break;
				
				
			case MotionEvent.ACTION_UP:
				
				LogUtil.logD(TAG, "在ACTION_UP");
				
				// At most one branch below fires, because each one tests its own state before
				// changing it, and PULL is tested before RELEASE.
				if (state != REFRESHING && state != LOADING) {
					
					if (state == DONE) {
						// 什么都不做
						LogUtil.logD(TAG, "在ACTION_UP  state == DONE" );
					}
					
					if (state == PULL_To_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
						LogUtil.logD(TAG, "在ACTION_UP  由下拉刷新状态，到done状态");
					}
					
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
						LogUtil.logD(TAG, "由松开刷新状态，到done状态");
					}
				}
				// Reset so the next gesture records a fresh startY rather than reusing this one.
				isRecored = false;
				isBack = false;
				break;
			
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();

				// Recording also happens on move, so a drag that started mid-list and then reached
				// the top can still pull the header.
				if (!isRecored && firstItemIndex == 0) {
					LogUtil.logD(TAG, "在move时候记录下位置");
					isRecored = true;
					startY = tempY;
				}
				
				LogUtil.logD(TAG, "在move时候 state=" + state);

				// The state checks below are separate ifs rather than else-ifs, so a single move
				// can go from DONE to PULL_To_REFRESH and set the padding in the same call.
				if (state != REFRESHING && isRecored && state != LOADING) {

					if (state == RELEASE_To_REFRESH) {
						setSelection(0);
						// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
						if (((tempY - startY) / RATIO < headContentHeight)
								&& (tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
						// 一下子推到顶了
						else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					
					if (state == PULL_To_REFRESH) {
						setSelection(0);
						// 下拉到可以进入RELEASE_TO_REFRESH的状态
						if ((tempY - startY) / RATIO >= headContentHeight) {
							state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						}
						// 上推到顶了
						else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					
					if (state == DONE) {
						
						// 闲置状态下，touch , move事件会执行，此事记录位置，一位置发抖，故再次判断
						if (tempY - startY > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
					
					if (state == PULL_To_REFRESH) {
						// With a height of 60 and a drag of 80 px, the padding becomes -60 + 40 =
						// -20, so 40 px of the header show.
						headView.setPadding(0, -1 * headContentHeight
								+ (tempY - startY) / RATIO, 0, 0);
					}
					
					if (state == RELEASE_To_REFRESH) {
						// A drag of 150 px gives 75 - 60 = 15, a positive padding that stretches
						// the header past its own height.
						headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);
					}
					
				}
				break;
			}

		}

		if (isRefreshablebottom) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Footer recording also requires isDataNull, so turning it off stops a pull-up
				// from starting.
				if (lastItemIndex == listCount && !isRecoredBottom && isDataNull) {
					isRecoredBottom = true;
					startYBottom = (int) event.getY();
					LogUtil.logD(TAG, "在down时候记录当前位置");
				}

				break;
			case MotionEvent.ACTION_UP:

				LogUtil.logD(TAG, "在ACTION_UP statebottom is " + statebottom );
				
				if (statebottom != REFRESHING_BOTTOM && statebottom != LOADING_BOTTOM && isDataNull) {
					
					if (statebottom == PULL_To_REFRESH_BOTTOM) {
						statebottom = DONE_BOTTOM;
						changeHeaderViewByStateBottom();
					}
					
					if (statebottom == RELEASE_To_REFRESH_BOTTOM) {
						LogUtil.logD(TAG, " statebottom == RELEASE_To_REFRESH_BOTTOM 在ACTION_UP");
						statebottom = REFRESHING_BOTTOM;
						changeHeaderViewByStateBottom();
						onRefreshBottom();
					}

				}
				isRecoredBottom = false;
				isBackBottom = false;
				break;
			case MotionEvent.ACTION_MOVE:

				LogUtil.logD(TAG, "在ACTION_MOVE statebottom is " + statebottom );
				
				int tempY = (int) event.getY();
				
				if (!isRecoredBottom && lastItemIndex == listCount && isDataNull) {
					isRecoredBottom = true;
					startYBottom = tempY;
				}
				
				LogUtil.logD(TAG, "tempY_bottom-startYBottom" + " ####"+(tempY-startYBottom) + " and ：：" + mTouchSlop);
				
				if (statebottom != REFRESHING_BOTTOM && isRecoredBottom &&  statebottom != LOADING_BOTTOM && isDataNull) {
					
					if (statebottom == RELEASE_To_REFRESH_BOTTOM) {
						
						// The signs are reversed for the footer: moving up makes tempY smaller, so
						// startYBottom - tempY is the upward distance.
						if (((startYBottom - tempY) / RATIO < headContentHeightbottom)
								&& (tempY - startYBottom) < 0) {
							statebottom = PULL_To_REFRESH_BOTTOM;
							changeHeaderViewByStateBottom();
							
							LogUtil.logD(TAG, " statebottom != REFRESHING_BOTTOM   ACTION_MOVE");
						}
						else if (tempY - startYBottom >= 0) {
							statebottom = DONE_BOTTOM;
							changeHeaderViewByStateBottom();
						}
					}
					
					if (statebottom == PULL_To_REFRESH_BOTTOM && isDataNull) {
						
						// With a footer height of 60, an upward drag of 120 px reaches release
						// state.
						if ((startYBottom - tempY) / RATIO >= headContentHeightbottom) {
							statebottom = RELEASE_To_REFRESH_BOTTOM;
							isBackBottom = true;
							changeHeaderViewByStateBottom();
						}
						else if (tempY - startYBottom >= 0) {
							statebottom = DONE_BOTTOM;
							changeHeaderViewByStateBottom();
						}
					}
					
					if (statebottom == DONE_BOTTOM && isDataNull) {
						if (tempY - startYBottom < 0) {
							statebottom = PULL_To_REFRESH_BOTTOM;
							changeHeaderViewByStateBottom();
						}
					}
					
					if (statebottom == PULL_To_REFRESH_BOTTOM && isDataNull) {
						
						// Bottom padding starts at -headContentHeightbottom and grows as the finger
						// moves up; with height 60 and an upward drag of 40, padding becomes -60 +
						// 20 = -40.
						footerView.setPadding(0, 0, 0, -1 * headContentHeightbottom + (startYBottom - tempY) / RATIO);
						
					}
					
					if (statebottom == RELEASE_To_REFRESH_BOTTOM && isDataNull) {
						// An upward drag of 150 px gives 75 - 60 = 15 bottom padding, extending
						// the footer past its height.
						footerView.setPadding(0, 0, 0, (-1*(tempY - startYBottom) / RATIO) - headContentHeightbottom);
					}
					
				}

				break;
			}
		}
		return super.onTouchEvent(event);
	}
	
	private void onRefresh() {
		// With no listener the state still stays REFRESHING, and only onRefreshComplete moves it
		// back to DONE.
		if (null != refreshListener) {
			refreshListener.onRefresh();
		}
	}

	private void onRefreshBottom() {
		if (null != refreshBottomListener) {
			refreshBottomListener.onRefreshBottom();
		}
	}
	
	/**
	 * Updates the header widgets for the current state; only REFRESHING and DONE set the padding
	 * here, while in pull and release states onTouchEvent sets it from the drag distance.
	 */
	private void changeHeaderViewByState() {
		
		switch (state) {
		
		case RELEASE_To_REFRESH:
			
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText("松开刷新");
			break;
			
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isBack) {
				isBack = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(reverseAnimation);

				tipsTextview.setText("下拉刷新");
			} else {
				tipsTextview.setText("下拉刷新");
			}
			break;
			
		case REFRESHING:
			
			// Zero padding shows the header at its natural height for as long as the refresh
			// lasts.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText("正在刷新...");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
			
		case DONE:
			// Restores the hiding padding and resets the arrow drawable, since the rotation may
			// have been left at -180 by setFillAfter.
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.arrow_down);
			tipsTextview.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
			
		}
	}
	
	/**
	 * The footer counterpart of changeHeaderViewByState, working on bottom padding and the bottom
	 * widgets.
	 */
	private void changeHeaderViewByStateBottom() {
		
		switch (statebottom) {
		
		case RELEASE_To_REFRESH_BOTTOM:
			
			arrowImageViewBottom.setVisibility(View.VISIBLE);
			progressBarBottom.setVisibility(View.GONE);
			tipsTextviewBottom.setVisibility(View.VISIBLE);
			lastUpdatedTextViewBottom.setVisibility(View.VISIBLE);
			arrowImageViewBottom.clearAnimation();
			arrowImageViewBottom.startAnimation(reverseAnimationBottom);
			tipsTextviewBottom.setText("松开加载更多数据");
			break;
			
		case PULL_To_REFRESH_BOTTOM:
			
			progressBarBottom.setVisibility(View.GONE);
			tipsTextviewBottom.setVisibility(View.VISIBLE);
			lastUpdatedTextViewBottom.setVisibility(View.VISIBLE);
			arrowImageViewBottom.clearAnimation();
			arrowImageViewBottom.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isBackBottom) {
				isBackBottom = false;
				arrowImageViewBottom.clearAnimation();
				arrowImageViewBottom.startAnimation(animationbottom);
				tipsTextviewBottom.setText("上拉加载更多数据");
			} else {
				tipsTextviewBottom.setText("上拉加载更多数据");
			}
			break;
		case REFRESHING_BOTTOM:
			
			footerView.setPadding(0, 0, 0, 0);
			progressBarBottom.setVisibility(View.VISIBLE);
			arrowImageViewBottom.clearAnimation();
			arrowImageViewBottom.setVisibility(View.GONE);
			tipsTextviewBottom.setText("正在获取数据...");
			lastUpdatedTextViewBottom.setVisibility(View.VISIBLE);
			break;
			
		case DONE_BOTTOM:
			footerView.setPadding(0, 0, 0, -1 * headContentHeightbottom);
			progressBarBottom.setVisibility(View.GONE);
			arrowImageViewBottom.clearAnimation();
			arrowImageViewBottom.setImageResource(R.drawable.arrow_up);
			tipsTextviewBottom.setText("下拉加载更多数据");
			lastUpdatedTextViewBottom.setVisibility(View.VISIBLE);
			break;
			
		}
	}
	
	/**
	 * Lets an outside scroll listener pass events on, so firstItemIndex, lastItemIndex and
	 * listCount keep updating after this view is no longer the listener.
	 */
	public void childInvokeOnScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	/**
	 * The host calls this after loading finishes; it stamps the current time in the default locale
	 * and hides the footer through the DONE_BOTTOM branch.
	 */
	public void onRefreshBottomComplete() {
		statebottom = DONE_BOTTOM;
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String formattedDate = dataFormat.format(new Date());  
		lastUpdatedTextViewBottom.setText("最近更新:" + formattedDate);
		changeHeaderViewByStateBottom();
	}
	
	/**
	 * The header counterpart: it returns to DONE, stamps the time and collapses the header.
	 */
	public void onRefreshComplete() {
		state = DONE;
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String formattedDate = dataFormat.format(new Date());  
        lastUpdatedTextView.setText("最近更新:" + formattedDate);
        changeHeaderViewByState();
	}
	
	/**
	 * This overload is chosen only for MyBaseAdapter arguments; any other adapter goes to
	 * ListView.setAdapter and leaves myBaseAdapter unset.
	 */
	public void setAdapter(MyBaseAdapter adapter) {
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String formattedDate = dataFormat.format(new Date());
		lastUpdatedTextView.setText("最近更新:" + formattedDate);
		myBaseAdapter = adapter;
		super.setAdapter(adapter);
	}
	
	public void setSrollBottom(boolean isSrollBottom) {
		this.isSrollBottom = isSrollBottom;
	}

	/**
	 * Registering the listener is what turns on pull-down handling; no method shown turns it off
	 * again.
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
	}
	
	public void setonRefreshBottomListener(
			OnRefreshBottomListener refreshBottomListener) {
		this.refreshBottomListener = refreshBottomListener;
		isRefreshablebottom = true;
	}
	
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnRefreshBottomListener {
		public void onRefreshBottom();
	}

	/**
	 * Passing false makes the footer branches of onTouchEvent ignore every later event until true
	 * is set again.
	 */
	public void setDataNull(boolean isDataNull) {
		this.isDataNull = isDataNull;
	}

	

}
