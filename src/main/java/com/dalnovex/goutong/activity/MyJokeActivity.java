/*
 * Inflates a layout holding a ListView into the base activity's container and registers itself as
 * that list's item-click listener. No adapter is set, and neither click handler has a body, so
 * taps trigger no action.
 */
package com.dalnovex.goutong.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnovex.goutong.R;

/**
 * Shows the user's jokes in a list.
 */
public class MyJokeActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private ListView lvContent;

	private Resources resources;

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated view is added to llMainContainer from BaseActivity, so initViews can find
		// lvContent only after this step.
		View view = localinflater.inflate(R.layout.listview_layout, null);
		llMainContainer.addView(view);
		resources = getResources();
		initViews();
	}

	private void initViews() {
		lvContent = (ListView) findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

}
