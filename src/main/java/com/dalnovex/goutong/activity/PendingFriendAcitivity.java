/*
 * Hosts the pending-friends list by putting a new PendingFriendsListFragment into llMainContainer
 * of the container layout on each onCreate.
 */
package com.dalnovex.goutong.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.friend.PendingFriendsListFragment;

public class PendingFriendAcitivity extends FragmentActivity {
    PendingFriendsListFragment fragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);
        
        PendingFriendsListFragment fragment = new PendingFriendsListFragment();
        FragmentManager fragmentmanager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentmanager.beginTransaction();
        transaction.replace(R.id.llMainContainer, fragment);
        // The commit goes through even if state was already saved, but it may then be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

}
