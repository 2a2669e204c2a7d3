/*
 * Shows one joke fetched from the server and lets the user share its text. onCreate adds the
 * layout to the base container, gets the image loader and wires the views. It then posts the joke
 * id taken from the launching intent. The asynchronous callback parses the reply and, on a success
 * code, fills the title, content and image through setData, which also builds the text to share.
 * The top-right button opens a share menu with that text, and the top-left button closes the
 * screen.
 */
package com.dalnovex.goutong.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.JokeItem;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.widget.WinningGiftMenu;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JokeActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = JokeActivity.class.getSimpleName();
	/**
	 * One Gson instance both serialises the request map and parses the reply body into a JokeItem.
	 */
	private Gson gson = new Gson();
	private TextView tvTitle;
	private TextView tvContent;
	private ImageView ivImg;
	private String joke_id;
	/**
	 * Root of the inflated content, which is also the anchor the share menu is shown against.
	 */
	View main;
	private WinningGiftMenu menu;
	/**
	 * Set only by setData, so it stays null until a successful reply has arrived.
	 */
	private String shareText;
	private ImageLoader loader;
	private Resources resources;

	/**
	 * Posts the id as the JSON object {"joke_id": id} with code "CW0209" to the draw URL; the
	 * reply is handled later in callBack, not on return.
	 */
	private void queryJokeDetail(String joke_id) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("joke_id", joke_id);
		RemotePostService service = new RemotePostService(this,
				new RemotePostService.IPostTask() {

					@Override
					public void callBack(String result, String body) {
						LogUtil.log(TAG, "body" + body);
						LogUtil.log(TAG, result);
						try {
							JSONObject json = new JSONObject(result);
							String rtnCode = json.getString("rtnCode");
							// The value is discarded, but getString throws JSONException when
							// rtnMsg is absent, which sends control to the catch below.
							json.getString("rtnMsg");
							// Only this code fills the screen; any other code leaves the views as
							// they were, with no message.
							if ("000000".equals(rtnCode)) {
								// The status fields are read from result, while the joke itself is
								// parsed from the separate body string.
								JokeItem item = gson.fromJson(body,
										JokeItem.class);
								setData(item.img_url, item.title, item.content);
							}
						} catch (Exception f) {
							f.printStackTrace();
							DialogUtil.toast(JokeActivity.this, "数据错误");
						}
					}
				});
		service.execute(GTServerConfig.getDrawUrl(), "CW0209", "{}",
				gson.toJson(data));
	}

	private void setData(String imgUrl, String title, String content) {
		tvTitle.setText(title);
		tvContent.setText(content);
		// Share text is the joke content followed by a new line and the downloadAdress string
		// resource.
		shareText = content + "\n" + getString(R.string.downloadAdress);
		loader.displayImage(imgUrl, ivImg, R.drawable.icon_adv);
	}

	private void toShare() {
		LogUtil.log(TAG, "toShare");
		menu.setShareText(shareText);
		menu.showAtLocation(main, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Needs the layout to be in the window already (done in onCreate), otherwise the findViewById
	 * lookups return null.
	 */
	public void initViews() {
		btn_topleft.setOnClickListener(this);
		btn_topright.setText("分享");
		btn_topright.setVisibility(View.VISIBLE);
		btn_topright.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		ivImg = (ImageView) findViewById(R.id.ivImg);
		// The menu is built once here and reused on every share tap, with its title set up front.
		menu = new WinningGiftMenu(JokeActivity.this);
		menu.setOutsideTouchable(false);
		menu.showCancelButton(true);
		menu.setFocusable(true);
		menu.setTitleText("独乐乐不如众乐乐");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topleft:
			finish();
			break;
		case R.id.btn_topright:
			toShare();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, loader and views must be ready before the query below, because its callback
		// writes straight into them.
		main = localinflater.inflate(R.layout.joke_activity, null);
		llMainContainer.addView(main);
		loader = ImageLoader.getInstance(this);
		resources = getResources();
		initViews();
		// If the "JOKEID" extra is missing, null is put in the request map and sent as is.
		joke_id = getIntent().getStringExtra("JOKEID");
		queryJokeDetail(joke_id);
	}

}
