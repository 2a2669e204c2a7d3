package com.dalnovex.goutong.dbadpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;

/**
 * Popup menu list: one row per entry of mMenuItem, with the icon of the same index from
 * mMenuIcon on its left. Subclasses fill both arrays in initMenuItem.
 */
public abstract class BasePopMenuAdapter extends BaseAdapter {

	protected Context mContext;
	protected String[] mMenuItem;
	protected int[] mMenuIcon;

	/**
	 * Both init methods run inside this constructor, before subclass field initialisers. They must
	 * not rely on subclass fields.
	 */
	public BasePopMenuAdapter(Context context) {
		mContext = context;
		initMenuItem();
		initMenuType();
	}

	protected abstract void initMenuItem();

	protected abstract void initMenuType();

	@Override
	public int getCount() {
		// With no items the menu is empty.
		return mMenuItem == null ? 0 : mMenuItem.length;
	}

	@Override
	public Object getItem(int position) {
		return mMenuItem[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused rows get new text and icon each time.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.pop_menu_item_layout, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.menuTextView);
		text.setText(mMenuItem[position]);

		ImageView icon = (ImageView) convertView.findViewById(R.id.menuitem_icon_left);
		// Rows without an icon of their own hide the icon view.
		if (mMenuIcon != null && position < mMenuIcon.length) {
			icon.setImageResource(mMenuIcon[position]);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
