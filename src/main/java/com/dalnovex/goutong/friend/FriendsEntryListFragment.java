package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.fragment.BaseFragment;

/**
 * Base of the cursor-backed contact lists. The subclass inflates the layout and supplies the
 * adapter; this class wires the list (id friends_list), the optional alphabet bar
 * (alphabet_scroll_bar) and search editor (start_search_panel, search_layout,
 * friends_search_view), and feeds the adapter from loader 0, which the adapter configures.
 */
public abstract class FriendsEntryListFragment<T extends FriendsEntryListAdapter> extends BaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AlphabetScrollBar.OnAlphabetTouchedListener {

	/** Subclasses reach the loader by this id: getLoaderManager().getLoader(0). */
	private static final int LOADER_ID = 0;

	private View mView;
	private T mAdapter;
	private ListView mListView;
	private AlphabetScrollBar mAlphabetScrollBar;
	private View mStartSearchPanel;
	private View mSearchLayout;
	private EditText mSearchView;

	/** True while the search editor is open. */
	protected boolean searching = false;

	protected abstract T createListAdapter();

	protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must exist before the setup below, which looks up every view in mView.
		mView = inflateView(inflater, container);
		onCreateView(inflater, container);
		return mView;
	}

	/**
	 * Sets up the list from the inflated view. Subclasses that override it call super first;
	 * getListView and getAdapter are ready after that.
	 */
	protected void onCreateView(LayoutInflater inflater, ViewGroup container) {
		mListView = (ListView) mView.findViewById(R.id.friends_list);
		mAdapter = createListAdapter();
		addListviewHeaderOrFooter(inflater, mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		// Only a PinnedHeaderListView can pin a header, and most adapters have none.
		View pinnedHeader = mAdapter.createPinnedHeaderView(getActivity(), mListView);
		if (pinnedHeader != null && mListView instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) mListView).setPinnedHeaderView(pinnedHeader);
		}

		mAlphabetScrollBar = (AlphabetScrollBar) mView.findViewById(R.id.alphabet_scroll_bar);
		if (mAlphabetScrollBar != null) {
			mAlphabetScrollBar.setListener(this);
		}

		setupSearchEditor();
	}

	/**
	 * Hook for list headers or footers; they must be added before the adapter is set.
	 */
	protected void addListviewHeaderOrFooter(LayoutInflater inflater, ListView listView) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A view rebuilt after coming back from the back stack has a new adapter, and a loader
		// that already holds its cursor would not deliver it again, so that case reloads.
		LoaderManager loaderManager = getLoaderManager();
		if (loaderManager.getLoader(LOADER_ID) == null) {
			loaderManager.initLoader(LOADER_ID, null, this);
		} else {
			loaderManager.restartLoader(LOADER_ID, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getActivity());
		// The adapter picks the URI, projection and selection from its current query, so each
		// restart reflects the latest search.
		getAdapter().configureLoader(loader);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor, not changeCursor: the CursorLoader owns the old cursor and closes it itself.
		getAdapter().swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		getAdapter().swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The base class only hides the keyboard. Subclasses that handle the row call super to
		// keep that behavior.
		hideSoftKeyboard();
	}

	/**
	 * Scrolls to the first row of the touched letter's section, if the list has one.
	 */
	@Override
	public void onAlphabetTouched(String alphabet) {
		Object[] sections = mAdapter.getSections();
		// A letter with no matching section leaves the list where it is.
		for (int i = 0; i < sections.length; i++) {
			if (alphabet.equals(sections[i])) {
				int position = mAdapter.getPositionForSection(i);
				if (position >= 0) {
					// Adapter positions do not count header views, so the header count is added.
					// For example, section start 5 with 1 header selects list row 6.
					mListView.setSelection(position + mListView.getHeaderViewsCount());
				}
				return;
			}
		}
	}

	public T getAdapter() {
		return mAdapter;
	}

	public ListView getListView() {
		return mListView;
	}

	public AlphabetScrollBar getAlphabetScrollBar() {
		return mAlphabetScrollBar;
	}

	/**
	 * Tapping start_search_panel opens the editor; each text change becomes the adapter's query
	 * and reloads the list.
	 */
	private void setupSearchEditor() {
		mSearchView = (EditText) mView.findViewById(R.id.friends_search_view);
		mSearchLayout = mView.findViewById(R.id.search_layout);
		mStartSearchPanel = mView.findViewById(R.id.start_search_panel);
		if (mSearchView == null) {
			return;
		}
		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so a query of only spaces counts as empty.
				setQueryString(s.toString().trim());
			}
		});
		if (mStartSearchPanel != null) {
			mStartSearchPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSearchEditor();
				}
			});
		}
	}

	private void showSearchEditor() {
		searching = true;
		// Only the start panel's click listener calls this, so mStartSearchPanel is non-null here.
		mStartSearchPanel.setVisibility(View.GONE);
		if (mSearchLayout != null) {
			mSearchLayout.setVisibility(View.VISIBLE);
		}
		mSearchView.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Closes the editor, clears the query (which reloads the full list) and hides the keyboard.
	 */
	protected void hideSearchEditor() {
		searching = false;
		hideSoftKeyboard();
		if (mSearchView != null) {
			mSearchView.setText("");
			mSearchView.clearFocus();
		}
		if (mSearchLayout != null && mStartSearchPanel != null) {
			mSearchLayout.setVisibility(View.GONE);
			mStartSearchPanel.setVisibility(View.VISIBLE);
		}
	}

	protected void hideSoftKeyboard() {
		if (getActivity() == null) {
			return;
		}
		// The search view is used even when it is not focused, because hideSoftInputFromWindow
		// only needs a token from the same window.
		View focus = mSearchView != null ? mSearchView : getActivity().getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	protected void clearSearchViewFocus() {
		if (mSearchView != null) {
			mSearchView.clearFocus();
		}
	}

	private void setQueryString(String query) {
		String old = mAdapter.getQueryString();
		// A null query and "" are treated as equal, and an unchanged query does not reload. For
		// example, clearing an editor that was never typed in causes no reload.
		if (old == null ? query.length() == 0 : old.equals(query)) {
			return;
		}
		mAdapter.setQueryString(query);
		// restartLoader is needed because initLoader would keep the existing loader and its old
		// URI.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
}
