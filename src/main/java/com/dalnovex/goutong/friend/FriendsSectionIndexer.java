package com.dalnovex.goutong.friend;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Section indexer over sections given in list order with the number of rows in each. For
 * example sections [A, B, C] with counts [2, 1, 3] start at positions 0, 2 and 3.
 */
public class FriendsSectionIndexer implements SectionIndexer {

	private final String[] mSections;
	private final int[] mPositions;
	private final int mCount;

	public FriendsSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		// Each start is the sum of the counts before it. The final sum becomes mCount, the first
		// position past the last row.
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * Returns -1 for a section outside the array, which callers use to detect the last section.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length) {
			return -1;
		}
		return mPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// With no rows mCount is 0, so every position gets -1.
		if (position < 0 || position >= mCount) {
			return -1;
		}
		int index = Arrays.binarySearch(mPositions, position);
		// Between two section starts binarySearch returns -(insertion point) - 1; the section is
		// the one before the insertion point. Empty sections share a start, so take the last one.
		if (index < 0) {
			return -index - 2;
		}
		// Example: counts [2, 0, 3] give starts [0, 2, 2], and position 2 belongs to section 2.
		while (index < mPositions.length - 1 && mPositions[index + 1] == position) {
			index++;
		}
		return index;
	}
}
