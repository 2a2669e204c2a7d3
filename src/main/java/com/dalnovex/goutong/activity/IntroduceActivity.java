/*
 * Shows the beginner guide: onCreate inflates the list layout into the base container, then
 * initViews sets the title, finds the ListView and makes the top-left button close the screen.
 */
package com.dalnovex.goutong.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalnovex.goutong.R;

public class IntroduceActivity extends BaseActivity implements View.OnClickListener {

	private ListView lvContent;

	private void initViews() {
		setTitle("新手指南");
		lvContent = (ListView) findViewById(R.id.lvContent);

		btn_topleft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = localinflater.inflate(R.layout.introduce_listview_layout,
				null);
		llMainContainer.addView(view);

		// Runs after addView, so findViewById can reach lvContent in the inflated layout.
		initViews();
	}

}
