/*
 * Binds a list of ContactModel to phone-book rows. Each row is a PhoneBookListItemView that
 * receives the shared handler and the contact's number. Which of three widgets a row shows depends
 * on isUser and isFriend. setAddressSet only swaps the list reference and does not call
 * notifyDataSetChanged.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.model.ContactModel;

import java.util.ArrayList;

public class PhoneBookListAdapter extends BaseAdapter {

	private final static String TAG = PhoneBookListAdapter.class
			.getSimpleName();

	private Uri mAddedFriendsUri = null;
	private LayoutInflater mInflater;
	/**
	 * Stays null until setAddressSet is called. getCount and getItem treat null as an empty list.
	 */
	private ArrayList<ContactModel> mContactList;
	private Handler mHandler;

	/**
	 * Caches the row's child views in its tag, so a recycled row skips the findViewById lookups.
	 */
	static class Holder {
		TextView addressName;
		TextView txIsfriend;
		TextView addIcon;
		Button inviteButton;
	}

	public PhoneBookListAdapter(Context context, Handler handler) {
		
		mInflater = LayoutInflater.from(context);
		mHandler = handler;
	}

	public void setAddressSet(ArrayList<ContactModel> addressSet) {
		
		mContactList = addressSet;
	}

	@Override
	public int getCount() {
		
		return mContactList == null ? 0 : mContactList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mContactList == null ? null : mContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// This fresh Holder is only used for new rows; a recycled row replaces it with the holder
		// kept in its tag.
		Holder holder = new Holder();

		// The cast assumes any recycled view was inflated by this adapter.
		PhoneBookListItemView phbookItemView = (PhoneBookListItemView) convertView;
		if (phbookItemView == null) {
			phbookItemView = (PhoneBookListItemView) mInflater.inflate(
					R.layout.address_book_list_item, null);
			holder.addressName = (TextView) phbookItemView
					.findViewById(R.id.contact_name);
			holder.addIcon = (TextView) phbookItemView.findViewById(R.id.add_contact_bt);
			holder.inviteButton = (Button) phbookItemView
					.findViewById(R.id.invite_contact_bt);
			holder.txIsfriend = (TextView) phbookItemView.findViewById(R.id.is_friend_tx);
			phbookItemView.setTag(holder);
		} else {
			holder = (Holder) phbookItemView.getTag();
		}
		ContactModel contactModel = mContactList.get(position);
		holder.addressName.setText(contactModel.getContactName());
		// The handler and number are set on every bind because a recycled row may still hold
		// another contact's values.
		phbookItemView.setItemHandler(mHandler);
		phbookItemView.setPhoneNumber(contactModel.getMsisdn());
		// isUser 1 shows only the add icon, whatever isFriend is. Otherwise isFriend 0 shows only
		// the invite button, and any other value shows only the is-friend label. Each branch sets
		// all three views, which clears state left in a recycled row, and INVISIBLE keeps the row
		// layout stable.
		if (contactModel.getIsUser() == 1) {
			// 是用户，显示加好友按钮
			holder.addIcon.setVisibility(View.VISIBLE);
			holder.inviteButton.setVisibility(View.INVISIBLE);
			holder.txIsfriend.setVisibility(View.INVISIBLE);
		} else {
			// 不是用户
			if (contactModel.getIsFriend() == 0) {
				// 不是好友，显示邀请
				holder.addIcon.setVisibility(View.INVISIBLE);
				holder.inviteButton.setVisibility(View.VISIBLE);
				holder.txIsfriend.setVisibility(View.INVISIBLE);
			} else {
				holder.addIcon.setVisibility(View.INVISIBLE);
				holder.inviteButton.setVisibility(View.INVISIBLE);
				holder.txIsfriend.setVisibility(View.VISIBLE);
			}

		}

		return phbookItemView;
	}
}
