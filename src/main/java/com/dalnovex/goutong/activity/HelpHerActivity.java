/*
 * Lets the user post a reply of at most 500 characters to a neighbour's question, identified by
 * the CITYBUSINESSID extra. The text watcher warns once at the limit and toggles the send button.
 * A tap on send is refused within 10 seconds of CityBusinessFragment.lastAnswerTime. Otherwise
 * toSend strips the characters the emoji pattern matches and posts CW0222. On success it refreshes
 * the question with CW0228, and that callback runs after the activity has finished, so it uses the
 * application context. The result codes ANSWER_SUCCESS and ANSWER_FAILED tell the caller the
 * outcome.
 */
package com.dalnovex.goutong.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.CityQuestionDbAdapter;
import com.dalnovex.goutong.fragment.CityBusinessFragment;
import com.dalnovex.goutong.model.AnswerQuestionResponse;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.EditTextPreIme;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 帮帮他功能 回复邻居提问界面
 */

public class HelpHerActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "HelpHerActivity";
	private Button btnSend;
	private EditTextPreIme etAnswer;
	/**
	 * Matches the surrogate ranges D83C DC00–DFFF and D83D DC00–DFFF and the block U+2600–U+27FF;
	 * toSend removes every match before checking length or sending.
	 */
	public static Pattern emoji = Pattern
			.compile(
					"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
					Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	/**
	 * Result codes passed to setResult; Back and every failed send return ANSWER_FAILED.
	 */
	public static final int ANSWER_SUCCESS = 101;
	public static final int ANSWER_FAILED = 102;
	public static final String CITYBUSINESSID = "citybusinessid";
	private int id;
	private ProfileModel profileModel;
	private Gson gson = new Gson();
	/**
	 * Set to false once the limit toast has shown and back to true when the text drops below the
	 * limit, so the warning appears once per crossing.
	 */
	private boolean displayToast = true;

	TextWatcher watcher = new TextWatcher() {
		private int num = 500;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// With 500 characters, num is 0 and the toast fires once; deleting one character gives
			// num 1 and re-arms it.
			num = 500 - etAnswer.getText().length();

			if (num > 0) {
				if (!displayToast) {
					displayToast = true;
				}

			} else {
				if (displayToast) {
					DialogUtil.toast(HelpHerActivity.this, "回复内容不能超过500字");
					displayToast = false;
				}
			}

			// Send stays clickable while any text, even whitespace, is present; toSend does the
			// real emptiness check.
			if (etAnswer.getText().toString().length() > 0) {
				btnSend.setClickable(true);
			} else {

				btnSend.setClickable(false);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void initViews() {
		etAnswer = (EditTextPreIme) findViewById(R.id.etAnswer);
		etAnswer.addTextChangedListener(watcher);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);

	}

	/**
	 * Re-fetches the answered question with code CW0228 and stores it locally as one of the user's
	 * answers.
	 */
	private void parseSosQuestion(final String thingId) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("CITYTHING_ID", thingId);
		new RemotePostService(getApplicationContext(),
				new RemotePostService.IPostTask() {
					@Override
					public void callBack(String rspBody, String productCode) {
						LogUtil.log(TAG, productCode);

						LogUtil.log(TAG, rspBody);
						try {
							JSONObject object = new JSONObject(rspBody);
							String rtnCode = object.getString("rtnCode");
							String rtnMsg = object.getString("rtnMsg");
							if ("000000".equals(rtnCode)) {

								CityQuestionDetailActivity.RequestCityAnswerResponse cityAnswerResponse = gson
										.fromJson(productCode,
												CityQuestionDetailActivity.RequestCityAnswerResponse.class);

								CityQuestionDetailActivity.RequestCityAnswerResponse.CityQuestion cnv = cityAnswerResponse.cnv;
								if (cnv != null) {
									CityQuestionModel model = new CityQuestionModel();
									// The question id becomes the thread's peer key, the key under
									// which updateQuestionThread stores the thread.
									model.setPeer(String.valueOf(cnv.id));
									model.setSystemUid(cnv.user_id);
									model.setQuestionTitle(cnv.content);

									model.setReviewStatus(cnv.review_status);

									model.setUnreadCount(0);
									model.setCreateTime(cnv.create_time);

									model.setSolveStatus(cnv.solve_status);
									model.setPrice(cnv.price);

									model.setNickName(cnv.nick_name);
									model.setOwnerMsisdn(cnv.phone_num);
									// A null or empty number skips the avatar path.
									if (!TextUtils.isEmpty(cnv.phone_num)) {
										model.setOwnerAvatarPath(FileUtil
												.getLocalAvatarPath(
														getApplicationContext(),
														cnv.phone_num,
														FileUtil.INDEX_SMALL));
									}
									model.setOwnerAddress(cnv.city_name);
									model.setModifiedTime(cnv.create_time);
									model.setSortTime(DateUtil
											.now("yyyy-MM-dd HH:mm:ss"));
									model.setAddress(cnv.address);
									model.setPushCount(cnv.pushCount);
									model.setQuestionScope(cnv.question_scope);
									// Flags the thread as an answered question, neither the user's
									// own question nor an SOS, with no local answer pending.
									model.setIsMyQuestion(0);
									model.setIsSos(0);
									model.setIsMyanswer(1);
									model.setLocalAnswer(0);
									model.setTimeRemaining(cnv.timeRemaining);
									model.setImgUrls(cnv.image_url);
									model.setAnswerCount(cnv.answer_count);

									CityQuestionDbAdapter.getInstance(
											getApplicationContext())
											.updateQuestionThread(model);

									// Sent after the table update, so listeners that re-read the
									// answer table see the stored thread.
									Intent i = new Intent(
											"com.dalnovex.goutong.action.UPDATE_ANSWER_TABLE");
									getApplication().sendBroadcast(i);
								}
							}

						} catch (Exception e) {

						}

					}
				}, false, false, 0).execute(GTServerConfig.getDrawUrl(),
				"CW0228", "{}", gson.toJson(params));

	}

	/**
	 * 回复邻居的问题信息
	 * 
	 */
	private void toSend() {

		String s = etAnswer.getText().toString();
		Matcher emojiMatcher = emoji.matcher(s);
		// Matches are removed and the text trimmed, so a reply of only matched characters and
		// spaces becomes empty.
		s = emojiMatcher.replaceAll("").trim();
		if (s.isEmpty()) {
			// Looks at the raw text to tell the two cases apart: nothing typed, or only
			// unsupported characters typed.
			if (etAnswer.getText().toString().isEmpty()) {
				DialogUtil.toast(this, "回复内容不能为空");
			} else {
				DialogUtil.toast(this, "您的输入内容暂不支持");
			}
			return;
		}
		// Checked after stripping, so the limit counts only the characters that are actually sent.
		if (s.length() > 500) {
			DialogUtil.toast(this, "回复内容不能超过500字");
			return;
		}

		AppContext application = (AppContext) getApplicationContext()
				.getApplicationContext();

		if (!application.getNetworkAvailable()) {

			DialogUtil.toast(this, getResources().getString(R.string.net_error));

		}

		else {

			Map<String, String> params = new HashMap<String, String>();
			params.put("ANSWER_CONTENT", s);
			params.put("CITYTHING_ID", String.valueOf(id));
			// profileModel is read in onCreate from the active account cache.
			params.put("ANSWER_USER_ID", profileModel.getSysUserId());

			new RemotePostService(this, new RemotePostService.IPostTask() {
				@Override
				public void callBack(String rspBody, String productCode) {
					try {
						JSONObject object = new JSONObject(rspBody);
						String rtnCode = object.getString("rtnCode");
						String rtnMsg = object.getString("rtnMsg");

						if ("000000".equals(rtnCode)) {

							// Points are parsed with Integer.valueOf; a non-numeric value throws
							// into the catch below, which returns ANSWER_FAILED.
							AnswerQuestionResponse answerresponse = gson
									.fromJson(productCode,
											AnswerQuestionResponse.class);
							// 判断是否成功分得金币
							if (!TextUtils.isEmpty(answerresponse.getPoints())
									&& Integer.valueOf(answerresponse
											.getPoints()) > 0) {
								LogUtil.logD(TAG, "回答成功 获得金币一大把 "
										+ answerresponse.getPoints());

								DialogUtil.imgtoast(
										getApplicationContext(),
										"",
										answerresponse
												.getPoints());
							}

							// Started before finish so the local question row refreshes in the
							// background after this screen closes.
							parseSosQuestion(String.valueOf(id));
							setResult(ANSWER_SUCCESS);
							finish();

						} else {

							// Any other rtnCode is reported only as ANSWER_FAILED; no toast is
							// shown here.
							setResult(ANSWER_FAILED);
							finish();

						}

					} catch (Exception e) {
						e.printStackTrace();
						setResult(ANSWER_FAILED);
						finish();
					}

				}
			}, false, true, 0).execute(GTServerConfig.getDrawUrl(), "CW0222",
					"{}", gson.toJson(params));

		}

	}

	@Override
	public void finish() {
		// Every close path goes through here, so the keyboard is hidden before the activity ends.
		UIUtil.hideSoftInput(this, etAnswer);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:

			// Time since CityBusinessFragment.lastAnswerTime in milliseconds; a gap of 10000 or
			// less blocks the send.
			long d = Calendar.getInstance().getTimeInMillis()
					- CityBusinessFragment.lastAnswerTime;
			if (d <= 10 * 1000) {
				DialogUtil.toast(getBaseContext(), "您的答题速度太快了，休息一下！");
				return;
			}

			toSend();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_her_menu);
		initViews();
		// Defaults to 0 when the extra is missing, and that 0 is then sent as the question id.
		id = getIntent().getIntExtra(CITYBUSINESSID, 0);
		profileModel = AccountListCache.getInstance(getApplicationContext()).getActiveProfile();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back is consumed and always reported as ANSWER_FAILED, even if a send is still in
			// progress.
			setResult(ANSWER_FAILED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
