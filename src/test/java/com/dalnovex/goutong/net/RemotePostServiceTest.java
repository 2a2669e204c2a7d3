package com.dalnovex.goutong.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.update.UpdateUtil;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's HTTP transport against the backend replacement, as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class RemotePostServiceTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Posts as the screens do and returns {head, body} of the reply handed to the task. */
	private String[] post(String url, String code, String body) throws Exception {
		// The callback can arrive after execute returns, so the reply is kept in an
		// AtomicReference and polled by waitFor.
		final AtomicReference<String[]> reply = new AtomicReference<String[]>();
		new RemotePostService(activity, new RemotePostService.IPostTask() {
			@Override
			public void callBack(String head, String body) {
				reply.set(new String[] { head, body });
			}
		}, false, false, 0).execute(url, code, "{}", body);
		return TestServers.waitFor(reply::get);
	}

	@Test
	public void versionCheckFindsNoNewerVersion() throws Exception {
		final AtomicReference<Integer> what = new AtomicReference<Integer>();
		UpdateUtil util = new UpdateUtil();
		util.initUpdateUtil(activity);
		util.checkVersion(false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				what.set(msg.what);
			}
		});
		assertEquals(254653565, (int) TestServers.waitFor(what::get));
	}

	@Test
	public void smsCodeRoundTripTellsKnownPhonesApart() throws Exception {
		String phone = TestServers.newPhone();
		String[] known = post(GTServerConfig.getBasicUrl(), "CW0133", "{\"PHONE_NUM\":\"" + phone + "\"}");
		// "000000" in the head means success. The body says whether the phone is known; a new
		// phone gives false.
		assertEquals("000000", new JSONObject(known[0]).getString("rtnCode"));
		assertTrue(known[1], known[1].contains("false"));

		post(GTServerConfig.getVerifyUrl(), "CW0001", "{\"PHONE_NUM\":\"" + phone + "\",\"BUSINESS_TYPE\":\"01\"}");
		String code = TestServers.smsCodeFor(phone);
		assertNotNull(code);
		// The wrong code is picked to differ from the real one, and it keeps the six-digit form.
		String wrong = code.equals("000000") ? "111111" : "000000";
		String[] refused = post(GTServerConfig.getVerifyUrl(), "CW0003",
				"{\"PHONE_NUM\":\"" + phone + "\",\"VCODE\":\"" + wrong + "\",\"BUSINESS_TYPE\":\"01\"}");
		assertEquals("false", refused[1]);
		String[] accepted = post(GTServerConfig.getVerifyUrl(), "CW0003",
				"{\"PHONE_NUM\":\"" + phone + "\",\"VCODE\":\"" + code + "\",\"BUSINESS_TYPE\":\"01\"}");
		assertEquals("true", accepted[1]);
	}

	@Test
	public void unreachableServerGivesTheTransportError() throws Exception {
		// Nothing is expected to listen on loopback port 1, so the connection fails and the head
		// carries the transport's IO error code.
		String[] reply = post("http://127.0.0.1:1/basic/", "CW0133", "{}");
		assertEquals(String.valueOf(MyHttpException.IO_EXCEPTION), new JSONObject(reply[0]).getString("rtnCode"));
	}
}
