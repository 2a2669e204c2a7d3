/*
 * Shows a static contact screen inside the base activity's main container. The top-left button
 * closes it.
 */
package com.dalnovex.goutong.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnovex.goutong.R;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvPhoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View main = localinflater.inflate(R.layout.contact_us_activity, null);
		llMainContainer.addView(main);
		initViews();
	}

	private void initViews() {
		tvPhoneNum = (TextView) findViewById(R.id.tvPhoneNum);
		btn_topleft.setOnClickListener(ContactUsActivity.this);
		setTitle("联系我们");
	}

	@Override
	public void onClick(View v) {
		// Every click closes the screen, since the top-left button is the only view this class
		// registers.
		finish();
	}
}
