/*
 * Shows a pager of "city business" cards for the active profile, with one dot per card. Cards come
 * from the server and are cached as a serialized list in a file under the app's databases
 * directory. findView binds the views and calls initViewPager, which either requests five cards or
 * redraws from the retained mlist. queryCityBusiness posts the request, and its callback edits
 * mlist before calling notifyDataSetChanged. That method rebuilds the dots, the card views and the
 * adapter contents, then rewrites the cache file. When the help screen returns result 101, the
 * current card flies off, is removed from mlist, and one replacement is requested. While no
 * request has yet succeeded, an empty list is refilled from the cache file.
 */
package com.dalnovex.goutong.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.CityBusinessPagerAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityBusinessListResponse;
import com.dalnovex.goutong.model.CityBusinessModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.widget.CityBusinessItemView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CityBusinessFragment extends BaseFragment implements
		View.OnClickListener {

	private static final String TAG = "CityBusinessFragment";
	/**
	 * Request code that onActivityResult checks; result 101 means the card was answered and 102
	 * that answering failed.
	 */
	public static final int HELPHERREQUESTCODE = 100;
	/**
	 * Size of a full query; the callback also compares querysize against it to tell a full reload
	 * from a single-card refill.
	 */
	private final int CITYBUSINESSNUM = 5;// for each request

	/**
	 * Formatted with the package name in getDatabaseFilepath, e.g. "com.example.app" gives
	 * "/data/data/com.example.app/databases".
	 */
	public static String databasepath = "/data/data/%s/databases"; // 数据库的路径
	public static String CITYBUSINESSFILE = "citybusiness.io";
	/**
	 * Time in milliseconds at which the last card was answered, set in onActivityResult.
	 */
	public static long lastAnswerTime;

	private Gson gson = new Gson();

	FrameLayout ifNoMessage;
	ImageView iv;
	/**
	 * Set to the inflated root view, not the parent passed to onCreateView; fly adds its flying
	 * snapshot here.
	 */
	ViewGroup container;

	private View ll;

	private ImageLoader loader;

	private Button btnChangeBusiness;

	private ProfileModel profileModel;// active profile

	private LinearLayout llPoint;// point layout

	private List<View> vlist;// 盛装各个小团的的布局的集合
	private ViewPager vpContent;// the pageview which includes a lot of small
								// groups' layout

	private CityBusinessPagerAdapter adapter;
	private List<CityBusinessModel> mlist;// sruct to storage the
													// smallgroup info
	private ImageView[] imageViews;// the point image

	/**
	 * Becomes true after the first reply with code "000000". From then on an empty list shows
	 * ifNoMessage instead of reading the cache file.
	 */
	private boolean canRefreshCHildView = false;
	private boolean isLoginwithoutNetwork = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.log(TAG, "onCreateView");
		ll = inflater.inflate(R.layout.city_business_fragment,
				container, false);
		this.container = (ViewGroup) ll;

		loader = ImageLoader.getInstance(mContext);
		profileModel = AccountListCache.getInstance(
				mContext.getApplicationContext()).getActiveProfile();

		// Five dot views are built, one per possible card, each 20x20 px with 10 px side margins.
		// notifyDataSetChanged adds the first mlist.size() of them to llPoint.
		imageViews = new ImageView[5];
		for (int i = 0; i < 5; i++) {
			// 循环5次，添加5个点
			ImageView i_ImageView = new ImageView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
			lp.setMargins(10, 0, 10, 0);
			i_ImageView.setLayoutParams(lp);
			if (i == 0) {
				// 默认选中第一张图片
				i_ImageView.setImageResource(R.drawable.roundball_blue);
			} else {
				// 其他图片都设置未选中状态
				i_ImageView.setImageResource(R.drawable.round_ball_gray);
			}
			imageViews[i] = i_ImageView;
		}
		return ll;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case HELPHERREQUESTCODE:
			if (resultCode == 101) {
				// The snapshot is taken from vlist before mlist changes. The query also runs
				// before the removal, so the answered card's id is still among the ids sent to the
				// server.
				int oldCount = vpContent.getCurrentItem();
				fly(vlist.get(oldCount));
				queryCityBusiness(1);
				mlist.remove(oldCount);
				lastAnswerTime = Calendar.getInstance().getTimeInMillis();
				return;
			} else if (resultCode == 102) {
				DialogUtil.toast(getActivity(), "回复问题失败");
			}
			break;
		}
	}

	/**
	 * Animates a snapshot of the answered card flying off the screen.
	 */
	private void fly(View toly) {
		// Copies the view's drawing cache into a new bitmap, so the snapshot stays valid after the
		// card view is rebuilt.
		toly.buildDrawingCache();
		Bitmap bm = Bitmap.createBitmap(toly.getDrawingCache(false));
		if (iv == null) {
			iv = new ImageView(mContext);
		}
		iv.setImageBitmap(bm);
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(-2, -2);
		iv.setPadding(30, 32, 31, 31);
		iv.setLayoutParams(lp1);
		container.addView(iv);
		iv.setBackgroundColor(0xFF888888);
		iv.setVisibility(View.VISIBLE);
		// The snapshot starts at the left edge, at the pager's vertical translation, over the card
		// it replaces.
		iv.setX(0.0f);
		iv.setY(vpContent.getTranslationY());
		// The card shrinks to 30% around its centre in 500 ms and spins once over 1100 ms. From
		// 500 ms it also moves 400 px right and 900 px up, taking 600 ms, so every part ends at
		// 1100 ms.
		ScaleAnimation sa = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		sa.setDuration(500);
		RotateAnimation ra = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		ra.setDuration(1100);
		TranslateAnimation ta = new TranslateAnimation(0, 400, 0, -900);
		ta.setDuration(600);
		ta.setStartOffset(500);
		// false keeps each child animation's own interpolator instead of sharing the set's.
		AnimationSet as = new AnimationSet(false);
		as.addAnimation(sa);
		as.addAnimation(ta);
		as.addAnimation(ra);
		as.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The snapshot is removed and iv cleared, so the next fly call creates a fresh
				// ImageView.
				container.removeView(iv);
				iv.destroyDrawingCache();
				iv = null;
				mhandler.obtainMessage(1).sendToTarget();
			}
		});
		iv.startAnimation(as);
	}

	private void initViewPager() {

		// Lists are created lazily so they persist across view recreation. vlist and mlist are
		// cleared separately in onDestroyView and onDestroy.
		if (vlist == null) {
			vlist = new ArrayList<View>();
		}
		if (this.mlist == null) {
			mlist = new ArrayList<CityBusinessModel>();
		}
		// 要优先准备好数据才可以，否则很容易崩溃
		if (mlist.size() <= 0) {
			// the first query ,just get five card list;
			queryCityBusiness(CITYBUSINESSNUM);
		} else {
			// notifyDataChanged
			notifyDataSetChanged();
		}

		vpContent.setOnTouchListener(ls);
		// Selecting a page greys every dot and then marks the selected one blue.
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				for (int i = 0; i < mlist.size(); i++) {
					imageViews[i].setImageResource(R.drawable.round_ball_gray);
				}
				imageViews[arg0].setImageResource(R.drawable.roundball_blue);
			}
		});
	}

	View.OnTouchListener ls = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			switch (ev.getAction()) {
			default:
				break;
			}
			return false;// 如果为true，则会使界面的滑动也会失效
		}
	};

	/**
	 * Notify that the contents of the underlying data have been changed. if the
	 * current card list is null,check the cache ,else refresh the grouplist to
	 * UI.
	 */
	private synchronized void notifyDataSetChanged() {
		// Compared below so llPoint is rebuilt only when the card count changes.
		int oldSize = llPoint.getChildCount();
		if (this.mlist == null || mlist.size() == 0) {
			if (isLoginwithoutNetwork) {
				// has login with netwwork , but no more card to query
				ifNoMessage.setVisibility(View.VISIBLE);
			} else {
				// get the cache groupinfo list.
				ArrayList<CityBusinessModel> cached = readCityBusinessListFromFile();
				if (cached != null) {
					// The cached list is used only if the file could be read; a null result leaves
					// mlist empty.
					this.mlist.addAll(cached);
				}
			}
		} else {
			ifNoMessage.setVisibility(View.GONE);
		}

		if (oldSize != mlist.size()) {
			llPoint.removeAllViews();
			for (int i = 0; i < mlist.size(); i++) {
				llPoint.addView(imageViews[i]);
			}
		}

		// vlist is refilled in place with new item views, so an adapter created on an earlier call
		// still sees the current cards.
		vlist.clear();
		for (int i = 0; i < mlist.size(); i++) {
			CityBusinessItemView item = new CityBusinessItemView(getActivity(),
					mlist.get(i));
			vlist.add(item);
		}
		// The adapter is created once per view and reused afterwards.
		if (vpContent.getAdapter() == null) {
			adapter = new CityBusinessPagerAdapter(vlist);
			vpContent.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		// The list is saved after every refresh, an empty one included, so the file always mirrors
		// mlist.
		saveCityBusinessList2File(mlist);
	}

	/**
	 * 
	 * Query the server to get smallgroup info.
	 * 
	 * @param querysize
	 *            ,the request size
	 * */
	private void queryCityBusiness(final int querysize) {
		AppContext mApp = (AppContext) mContext.getApplicationContext();
		if (!mApp.getNetworkAvailable()) {
			// has login without network
			if (mlist.size() >= 0) {
				notifyDataSetChanged();
			}
		} else {
			// normal online check & query
			String url = GTServerConfig.getDrawUrl();
			String functionId = "CW0226";
			Map<String, String> parameterMap = new HashMap<String, String>();
			// Builds a comma-joined id list. For ids 3, 7, 9, 12, 15 it gives "3,7,9,12,15" after
			// the trailing comma is cut.
			if (mlist != null && mlist.size() > 0) {
				// sent the ignorecard list to queryService
				StringBuffer ignoreCard = new StringBuffer();
				for (int i = 0; i < mlist.size(); i++) {
					ignoreCard.append(mlist.get(i).getId()).append(",");
				}
				if (ignoreCard.lastIndexOf(",") != -1) {
					String ignoreCardlist = ignoreCard.substring(0,
							ignoreCard.length() - 1);
					// The id list is sent only when mlist holds at least five cards; with fewer
					// cards IDS is an empty string, and with none IDS is left out.
					if (mlist.size() < CITYBUSINESSNUM) {
						parameterMap.put("IDS", "");
					} else {
						parameterMap.put("IDS", ignoreCardlist);
					}
				}
			}
			// The profile is reloaded if it was null, since USER_ID and CITY_CODE both come from
			// it.
			if (profileModel == null) {
				profileModel = AccountListCache.getInstance(
						mContext.getApplicationContext()).getActiveProfile();
			}
			parameterMap.put("USER_ID", profileModel.getSysUserId());
			parameterMap.put("CITY_CODE", profileModel.getCountry());
			parameterMap.put("SIZE", String.valueOf(querysize));

			RemotePostService task = new RemotePostService(mContext,
					new RemotePostService.IPostTask() {
						@Override
						public void callBack(String rawResponse,
								String responseBody) {
							try {
								final JSONObject object = new JSONObject(
										rawResponse);
								final String resultCode = object
										.getString("rtnCode");

								object.getString("rtnMsg");
								if ("000000".equals(resultCode)) {
									isLoginwithoutNetwork = true;
									// set the query time
									long currentQueryTime = Calendar
											.getInstance().getTimeInMillis();
									// on success
									CityBusinessListResponse groupinfo = gson
											.fromJson(
													responseBody,
													CityBusinessListResponse.class);
									// A full query with results replaces the whole list, stamps
									// each card with the query time and jumps to the first page.
									if (querysize == CITYBUSINESSNUM
											&& groupinfo.getResult().size() > 0) {
										// the first query
										mlist.clear();
										for (CityBusinessModel sgm : groupinfo
												.getResult()) {
											sgm.setGetMsgTime(currentQueryTime);
										}
										mlist.addAll(groupinfo.getResult());
										vpContent.setCurrentItem(0);
									} else if (querysize == 1
											&& groupinfo.getResult().size() == 1) {
										// fetch one more card
										CityBusinessModel groupmodel = groupinfo
												.getResult().get(0);
										groupmodel
												.setGetMsgTime(currentQueryTime);
										// A single refill card is appended only if no card already
										// in mlist has the same id.
										boolean isin = false;
										for (CityBusinessModel sgm : mlist) {
											if (sgm.getId() == groupmodel
													.getId()) {
												isin = true;
											}
										}
										if (!isin) {
											mlist.add(groupmodel);
										}
									} else if (querysize == CITYBUSINESSNUM
											&& groupinfo.getResult().size() == 0) {
										// no more cards
										mlist.clear();
									}

									notifyDataSetChanged();
								} else {
									// A non-success code still refreshes the view from the current
									// mlist.
									notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, false, true, 0);
			task.execute(url, functionId, "{}", gson.toJson(parameterMap));
		}

	}

	/**
	 * 读取生活圈的list
	 * */
	private ArrayList<CityBusinessModel> readCityBusinessListFromFile() {

		// Returns null if the file is missing or cannot be read or deserialized; both cases are
		// only logged.
		String file = getDatabaseFile(CITYBUSINESSFILE);
		ArrayList<CityBusinessModel> mlist = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			mlist = (ArrayList<CityBusinessModel>) ois.readObject();
			ois.close();
			fis.close();
		} catch (ClassNotFoundException e) {
			LogUtil.logE(TAG, e.getMessage());
		} catch (IOException e) {
			LogUtil.logE(TAG, e.getMessage());
		}
		return mlist;
	}

	/**
	 * 
	 * Save the latest active smallgroup list to file.
	 */
	private void saveCityBusinessList2File(List<CityBusinessModel> mlist2) {
		// The directory is created if needed and the old file deleted before writing. The list
		// elements must be Serializable, or writeObject throws an IOException that is logged.
		String file = getDatabaseFile(CITYBUSINESSFILE);

		String dbPath = getDatabaseFilepath();
		File dir = new File(dbPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file2 = new File(file);
		if (file2.exists()) {
			file2.delete();
		}

		try {
			FileOutputStream fos = new FileOutputStream(
					getDatabaseFile(CITYBUSINESSFILE));
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mlist2);
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			LogUtil.logE(TAG, e.toString());
		} catch (IOException e) {
			LogUtil.logE(TAG, e.toString());
		}
	}

	/**
	 * 
	 * Delete smallgroup list file
	 */
	public void deleteCityBusiness() {
		// Returns early when the databases directory does not exist, since the file cannot exist
		// then either.
		String file = getDatabaseFile(CITYBUSINESSFILE);

		String dbPath = getDatabaseFilepath();
		File dir = new File(dbPath);
		if (!dir.exists()) {
			return;
		}

		File file2 = new File(file);
		if (file2.exists()) {
			file2.delete();
		}
	}

	/**
	 * Appends the file name to the formatted directory path.
	 */
	public String getDatabaseFile(String name) {
		return getDatabaseFilepath() + "/" + name;
	}

	public String getDatabaseFilepath() {
		return String.format(databasepath,
				mContext.getApplicationInfo().packageName);
	}

	@Override
	protected void setListener() {
		// set the click listener
		this.btnChangeBusiness.setOnClickListener(this);
	}

	@Override
	protected void findView() {
		// get instance of the widget
		vpContent = (ViewPager) ll.findViewById(R.id.vpContent);
		ifNoMessage = (FrameLayout) ll.findViewById(R.id.ifNoMessage);
		llPoint = (LinearLayout) ll.findViewById(R.id.llPoint);
		btnChangeBusiness = (Button) ll.findViewById(R.id.btnChangeBusiness);

		// Must run after the views above are bound, since initViewPager and notifyDataSetChanged
		// use vpContent, llPoint and ifNoMessage.
		initViewPager();// show and addlistener
	}

	@Override
	public void onClick(View v) {
		// button click
		switch (v.getId()) {
		case R.id.btnChangeBusiness:
			// Requests a full set of five cards, which replaces the current list when the server
			// returns any.
			queryCityBusiness(CITYBUSINESSNUM);
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		LogUtil.log(TAG, "onDestroy");
		// mlist is cleared only here, so it outlives onDestroyView and a recreated view redraws
		// from it without a new query.
		mlist = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		LogUtil.log(TAG, "onDestroyView");
		vlist = null;
		adapter = null;
		imageViews = null;
		// The dot views are detached from llPoint because onCreateView builds new ones the next
		// time the view is created.
		llPoint.removeAllViews();
		super.onDestroyView();
	}

	@Override
	public String getUmsAgentPageName() {
		return "城事";
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			}
		}

	};

}
