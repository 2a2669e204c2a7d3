package com.dalnovex.goutong.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.goutong.NetworkStateReceiver;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.db.DBTableFriends;
import com.dalnovex.goutong.db.DBTableMessageThreads;
import com.dalnovex.goutong.db.DBTableMessages;
import com.dalnovex.goutong.dbadpter.DatabaseCallback.CursorQueryerCallBack;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.fragment.LotteryFragment;
import com.dalnovex.goutong.fragment.NewCityBusinessFragment;
import com.dalnovex.goutong.fragment.NewSelfFragment;
import com.dalnovex.goutong.friend.FriendsListFragment;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.thread.ThreadObserver;
import com.dalnovex.goutong.thread.ThreadsFragment;
import com.dalnovex.goutong.widget.NumImageView;
import com.dalnovex.goutong.xmpp.XmppNotification;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;

/**
 * The main screen: five tabs (messages, friends, city questions, events, me) in a pager, and
 * fragment_container above them for the screens the tabs push.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		NetworkStateReceiver.NetworkObserver {

	/**
	 * Indexes into tabs, tabViews, tabIcons, SELECT_ICONS and UNSELECT_ICONS, so all five arrays
	 * must keep the same order.
	 */
	private static final int TAB_MESSAGE = 0;
	private static final int TAB_CONTACT = 1;
	private static final int TAB_CITY_BUSINESS = 2;
	private static final int TAB_LOTTERY = 3;
	private static final int TAB_SELF = 4;

	/**
	 * refreshHeadPhoto and onNetworkChanged cast these by index, so the class at each position
	 * must match those casts.
	 */
	private final BaseFragment[] tabs = new BaseFragment[] { new ThreadsFragment(),
			new FriendsListFragment(), new NewCityBusinessFragment(), new LotteryFragment(),
			new NewSelfFragment() };
	private ViewPager vpContains;
	private View[] tabViews;
	private NumImageView[] tabIcons;
	private static final int[] SELECT_ICONS = { R.drawable.message_select, R.drawable.contact_select,
			R.drawable.citybusiness_select, R.drawable.lottery_select, R.drawable.self_select };
	private static final int[] UNSELECT_ICONS = { R.drawable.message_unselect,
			R.drawable.contact_unselect, R.drawable.citybusiness_unselect,
			R.drawable.lottery_unselect, R.drawable.self_unselect };
	private TextView tvMsgNo, tvContactNo;
	private ThreadObserver mObserver;
	private long mExitTime;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("to_city_thing_tab".equals(action)) {
				selectTab(TAB_CITY_BUSINESS);
			} else if ("Killself".equals(action)) {
				finish();
			} else if ("com.dalnovex.goutong.action.CHANGEHEADPTOTO".equals(action)) {
				refreshHeadPhoto();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		vpContains = (ViewPager) findViewById(R.id.vp_contains);
		tabViews = new View[] { findViewById(R.id.rlMessage), findViewById(R.id.rlContact),
				findViewById(R.id.rlCityBusiness), findViewById(R.id.rlLottery),
				findViewById(R.id.rlSelf) };
		tabIcons = new NumImageView[] { (NumImageView) findViewById(R.id.nivMessage),
				(NumImageView) findViewById(R.id.nivContact),
				(NumImageView) findViewById(R.id.nivCtyBusiness),
				(NumImageView) findViewById(R.id.nivLottery), (NumImageView) findViewById(R.id.nivSelf) };
		tvMsgNo = (TextView) findViewById(R.id.tvMsgNo);
		tvContactNo = (TextView) findViewById(R.id.tvContactNo);
		for (View tab : tabViews) {
			tab.setOnClickListener(this);
		}
		// With five tabs the limit is 4, so the pager keeps every tab page alive instead of
		// dropping pages away from the shown one.
		vpContains.setOffscreenPageLimit(tabs.length - 1);
		vpContains.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return tabs[position];
			}

			@Override
			public int getCount() {
				return tabs.length;
			}
		});
		// Swiping reaches showTab only through here. Taps go through selectTab.
		vpContains.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});
		// The pager opens on page 0, so the highlight starts on the messages tab.
		showTab(TAB_MESSAGE);
		// Once the last screen pushed over the tabs is gone, the shown tab takes the keys again.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					showTab(vpContains.getCurrentItem());
				}
			}
		});

		IntentFilter filter = new IntentFilter("to_city_thing_tab");
		filter.addAction("Killself");
		filter.addAction("com.dalnovex.goutong.action.CHANGEHEADPTOTO");
		// Not exported, so only broadcasts from this app reach these three actions.
		registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		// The Handler is made on the main thread, so the messages it handles, and the badge
		// refresh, run there.
		mObserver = new ThreadObserver(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				refreshBadges();
			}
		});
		// The true flag also counts changes to URIs below the table URI.
		getContentResolver().registerContentObserver(
				DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS, true, mObserver);
		// A new message changes its thread's unread count through a trigger, and tells only this URI.
		getContentResolver().registerContentObserver(DBTableMessages.URI_TABLE_MESSAGES, true, mObserver);
		getContentResolver().registerContentObserver(DBTableFriends.URI_TABLE_FRIENDS, true,
				mObserver);
		// The first count is made here. After that, counts change only when an observed table
		// changes.
		refreshBadges();
		((AppContext) getApplicationContext()).registerNetworkObserver(this);
		starContactService();
		XmppProxy.getInstance(this).getAllFriendsFromServer();
		// A notification may start the activity with a message. When the activity already exists,
		// onNewIntent brings it instead.
		openChat(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openChat(intent);
	}

	/** A notification's message opens the chat with its sender. */
	private void openChat(Intent intent) {
		// Does nothing without a message or notification data. The data is either a FriendModel or
		// a key looked up in FriendListCache, and no chat opens if no friend is found.
		GTMessage msg = (GTMessage) intent.getSerializableExtra(XmppNotification.MSG_DATA);
		if (msg == null || msg.getNotificationData() == null) {
			return;
		}
		Object data = msg.getNotificationData().getDataObject();
		FriendModel friend = data instanceof FriendModel ? (FriendModel) data
				: FriendListCache.getInstance(getApplicationContext()).getFriendByKey(String.valueOf(data));
		if (friend != null) {
			ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
			friends.add(friend);
			// ChatActivity takes a list of friends, even for a single one.
			startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.FRIENDID, friends));
		}
	}

	/**
	 * A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every pushed screen. showTab is
	 * called directly because setCurrentItem to the page already shown fires no onPageSelected.
	 */
	private void selectTab(int index) {
		getSupportFragmentManager().popBackStackImmediate(null, 1);
		vpContains.setCurrentItem(index, false);
		showTab(index);
	}

	/**
	 * index must be 0..4. The chosen tab's fragment becomes currentFragment, which gets Back first
	 * in onKeyDown.
	 */
	private void showTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabIcons[i].setImageResource(i == index ? SELECT_ICONS[i] : UNSELECT_ICONS[i]);
			tabViews[i].setSelected(i == index);
		}
		currentFragment = tabs[index];
	}

	/**
	 * The message badge is the sum of unread_count over all threads, set when the query calls
	 * back. If the column is missing the sum stays 0. The contact badge is read at once.
	 */
	private void refreshBadges() {
		MessagesDbAdapter.getInstance(this).getMessageThreads(new CursorQueryerCallBack() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int unread = 0;
				if (cursor != null) {
					int column = cursor.getColumnIndex("unread_count");
					while (column >= 0 && cursor.moveToNext()) {
						unread += cursor.getInt(column);
					}
					cursor.close();
				}
				showBadge(tvMsgNo, unread);
			}
		});
		showBadge(tvContactNo, FriendsDbAdapter.getInstance(this).getFriendsUnReadCount());
	}

	private void showBadge(TextView badge, int count) {
		badge.setText(String.valueOf(count));
		// Zero or a negative count hides the badge.
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Tab views are matched by identity, and the match's index is the tab index.
		for (int i = 0; i < tabViews.length; i++) {
			if (tabViews[i] == v) {
				selectTab(i);
			}
		}
	}

	/**
	 * Sent by the CHANGEHEADPTOTO broadcast. Both casts depend on the tab order.
	 */
	public void refreshHeadPhoto() {
		((NewSelfFragment) tabs[TAB_SELF]).refreshHead();
		((ThreadsFragment) tabs[TAB_MESSAGE]).refreshThreadAvatar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Support fragments don't get their host's results: the city screens' request 100 is
		// passed on, also to the city cards when they are pushed over the tabs.
		if (requestCode == 100) {
			tabs[TAB_CITY_BUSINESS].onActivityResult(requestCode, resultCode, data);
			Fragment pushed = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (pushed != null) {
				pushed.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the shown fragment first, then pops one pushed screen. Only then is a
			// second press within 2000 ms needed to finish. mExitTime starts at 0, so the first
			// press always shows the toast. For example, presses at 0 and 1500 ms finish, but a
			// press at 2500 ms shows the toast again.
			if (currentFragment != null && currentFragment.onkeyDown(keyCode, event)) {
				return true;
			}
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				return true;
			}
			long now = System.currentTimeMillis();
			if (now - mExitTime > 2000) {
				mExitTime = now;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				return true;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The messages tab says when the network is gone. */
	@Override
	public void onNetworkChanged(int type) {
		((ThreadsFragment) tabs[TAB_MESSAGE]).showNoNetwork(type == NetworkStateReceiver.NETWORK_DISCONNECTED);
	}

	/**
	 * Undoes each registration made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		((AppContext) getApplicationContext()).unregisterNetworkObserver(this);
		unregisterReceiver(mReceiver);
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}
}
