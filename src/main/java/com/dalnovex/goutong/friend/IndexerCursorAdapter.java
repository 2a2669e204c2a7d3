/*
 * Bridges a CursorAdapter and PinnedHeaderListView: every SectionIndexer call goes to an indexer
 * supplied through setSectionIndexer, and the pinned-header methods use it to pick a title and
 * state for each position. Without an indexer, positions and sections report -1 and a single blank
 * section is returned.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

/**
 * 支持Indexer的cursor adapter
 * 
 */
public abstract class IndexerCursorAdapter extends CursorAdapter implements SectionIndexer,
		PinnedHeaderListView.PinnedHeaderAdapter {

	private SectionIndexer mIndexer;
	private int mLocationPosition = -1;

	public IndexerCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void configurePinnedHeader(View headerView, int position, int alpha) {
		int section = getSectionForPosition(position);
		if (section >= 0) {
			String title = (String) getSections()[section];
			setPinnedHeaderTitle(headerView, title);
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Returns 0 when the position has no section and 2 when it is the last row before the next
		// section starts. For example, with section 0 on rows 0 to 2 and section 1 from row 3, row
		// 2 gives 2 and rows 0 and 1 give 1. Every other case gives 1.
		if (position >= 0
				&& (mLocationPosition == -1 || mLocationPosition != position)
				&& getSectionForPosition(position) != -1) {
			mLocationPosition = -1;

			int section = getSectionForPosition(position);
			int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
				return 2;
			}
			return 1;
		}

		return 0;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mIndexer == null ? -1 : mIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
	}

	/**
	 * @return cursor中使用的indexer
	 */
	public SectionIndexer getSectionIndexer() {
		return mIndexer;
	}

	@Override
	public Object[] getSections() {
		return mIndexer == null ? new String[] { " " } : mIndexer.getSections();
	}

	protected abstract void setPinnedHeaderTitle(View headerView, String title);

	public void setSectionIndexer(SectionIndexer indexer) {
		mIndexer = indexer;
	}
}
