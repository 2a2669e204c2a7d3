/*
 * Hosts the contact screens in one fragment container and opens with the add-contact fragment.
 * Back presses are handled through the fragment back stack. The activity finishes once only the
 * first entry is left.
 */
package com.dalnovex.goutong.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.adapter.FriendsAdapter;
import com.dalnovex.goutong.friend.AddContactFragment;
import com.dalnovex.goutong.friend.FriendsListFragment;
import com.dalnovex.goutong.model.User;

import java.util.List;

public class ContactActivity extends BaseActivity implements
		View.OnClickListener {
	private List<User> userinfos;
	private ListView lvContent;
	private FriendsAdapter adapter;
	private FragmentManager mFragmentManager;
	private FriendsListFragment mFriendsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_fragment_container);
		toAddContact();
	}

	private void toAddContact() {
		AddContactFragment mAddContactFragment = new AddContactFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Putting this first transaction on the back stack makes the entry count 1 at start.
		// onBackPressed treats that as the bottom and finishes instead of popping back to an empty
		// container.
		fragmentTransaction.addToBackStack("AddContactFragment");
		fragmentTransaction.replace(R.id.fragment_container, mAddContactFragment);
		// commitAllowingStateLoss lets the commit go through even after state has been saved, at
		// the risk of the transaction being lost on restore.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	private void toFriendsList() {
		mFriendsFragment = new FriendsListFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// This replace is not added to the back stack, so it leaves the entry count that
		// onBackPressed checks unchanged.
		fragmentTransaction.replace(R.id.fragment_container, mFriendsFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onBackPressed() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		// For example, with two entries back pops one; with one or zero the activity closes.
		if (count <= 1) {
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
}
