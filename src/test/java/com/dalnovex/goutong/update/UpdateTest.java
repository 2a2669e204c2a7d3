package com.dalnovex.goutong.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.TestServers;
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTPreferenceProperties;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] apk = new byte[300 * 1024];

	/** Starts the app against a backend of its own that has version 2 (the app is 1) and an update file. */
	private void startWithNewerVersion(final int forced) throws Exception {
		// The content is seeded by `forced`, so each test has its own known bytes to compare
		// against the download.
		new Random(forced).nextBytes(apk);
		// The version reply's download_path is the base URL plus apk/goutong.apk, which is served
		// from this file.
		File file = new File(tmp.getRoot(), "backend/files/apk/goutong.apk");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), apk);
		String url = TestServers.startBackend(tmp.getRoot(), seed -> {
			seed.getAsJsonObject("version").addProperty("version_id", "2");
			seed.getAsJsonObject("version").addProperty("forced", forced);
		});
		// The preference must be written before GTServerConfig.init, which reads it.
		app.getSharedPreferences(GTPreferenceProperties.APP_PREFERENCE, 0).edit()
				.putString(GTPreferenceProperties.PROP_REST_SERVER, url).commit();
		GTServerConfig.init(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(SplashActivity.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		TestServers.stopBackends();
		// What the next test in this JVM starts with: the shared backend, and no update seen yet.
		app.getSharedPreferences(GTPreferenceProperties.APP_PREFERENCE, 0).edit()
				.remove(GTPreferenceProperties.PROP_REST_SERVER).commit();
		GTServerConfig.init(app);
		// This flag is static and outlives the test, so a stale true would change the next test's
		// start.
		AppContext.haveNewVersion = false;
	}

	private static Dialog shownDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing counts. The message is matched by its opening words,
		// because more text may follow.
		TextView msg = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tvDlgMsg);
		return msg != null && msg.getText().toString().startsWith(text) ? d : null;
	}

	@Test
	public void acceptingTheOfferedUpdateDownloadsItAndOpensTheInstaller() throws Exception {
		startWithNewerVersion(0);
		Dialog offer = TestServers.waitFor(() -> shownDialog("检测到新版本"));
		// Services started earlier are cleared, so the next started service is the one the confirm
		// button started.
		shadowOf(app).clearStartedServices();
		offer.findViewById(R.id.btnConfirm).performClick();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service, so the test builds and starts it from the
		// captured intent.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// Android restarts a killed sticky service without an intent: it is not kept.
		UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
		assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2));

		Intent install = TestServers.waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the saved file, which must match the served bytes
		// exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aForcedUpdateDownloadsWholeThenAsksToInstall() throws Exception {
		startWithNewerVersion(1);
		// The forced update shows different wording and downloads before it asks.
		TestServers.waitFor(() -> shownDialog("检测到有新版本")).findViewById(R.id.btnConfirm).performClick();

		TestServers.waitFor(() -> shownDialog("新版本已下载完成"));
		// The whole file is saved under getSavedFileDir as goutong.apk.
		assertArrayEquals(apk, Files.readAllBytes(new File(FileUtil.getSavedFileDir(app), "goutong.apk").toPath()));
	}
}
