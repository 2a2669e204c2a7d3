/*
 * Shows a server-hosted page about earning coins in a WebView, with JavaScript on and UTF-8 as the
 * default encoding. The UmsAgent pause and resume calls track the screen under the label
 * "活动_如何赚金币".
 */
package com.dalnovex.goutong.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.wbtech.ums.UmsAgent;

import java.net.URI;

public class GetCoinsActivity extends BaseActivity implements View.OnClickListener {

	private View main;
	private WebView wvCityService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = localinflater.inflate(R.layout.get_coins_layout, null);
		llMainContainer.addView(main);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmsAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmsAgent.onResume(this, "活动_如何赚金币");
	}

	private void initViews() {
		setTitle("如何赚取金币");

		btn_topleft.setVisibility(View.VISIBLE);
		btn_topleft.setBackgroundResource(R.drawable.btn_back);
		btn_topleft.setOnClickListener(this);

		wvCityService = (WebView) main.findViewById(R.id.get_coin_webview);
		wvCityService.getSettings().setJavaScriptEnabled(true);
		wvCityService.getSettings().setDefaultTextEncodingName("UTF-8");
		// Loads the backend's page; the page content is not bundled with the app.
		wvCityService.loadUrl(URI.create(GTServerConfig.getBasicUrl()).resolve("/home/wap/coin.html").toString());
		wvCityService.requestFocus();
	}

	@Override
	public void onClick(View v) {
		// Only the top-left back button is registered, and it closes the screen.
		switch (v.getId()) {
		case R.id.btn_topleft:
			finish();
			break;
		}
	}
}
