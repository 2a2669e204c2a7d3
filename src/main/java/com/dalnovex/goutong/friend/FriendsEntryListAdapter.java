/*
 * Abstract cursor adapter for friend lists that rebuilds its section indexer from each cursor it
 * shows and stores a query string for subclasses. Subclasses supply the loader setup, the pinned
 * header view and the FriendModel at a position.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.dalnovex.goutong.model.FriendModel;

public abstract class FriendsEntryListAdapter extends IndexerCursorAdapter {

    private String mQueryString = null;
    /**
     * createSectionIndexer runs inside this constructor, so a subclass override runs before that
     * subclass's own fields are assigned.
     */
    public FriendsEntryListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        setSectionIndexerWithCursor(cursor);
    }

    public abstract void configureLoader(CursorLoader loader);

    protected abstract View createPinnedHeaderView(Context context, ViewGroup parent);

    /**
     * Returns null by default, leaving the list without sections unless a subclass overrides it.
     */
    protected SectionIndexer createSectionIndexer(Cursor cursor) {
        return null;
    }

    public abstract FriendModel getFriendModel(int position);

    private void setSectionIndexerWithCursor(Cursor cursor) {
        setSectionIndexer(createSectionIndexer(cursor));
    }
    
    public String getQueryString() {
        return mQueryString;
    }
    
    public void setQueryString(String queryString) {
        mQueryString = queryString;
    }
    
    @Override
    public Cursor swapCursor(Cursor cursor) {
        setSectionIndexerWithCursor(cursor);
        return super.swapCursor(cursor);
    }

}
