/*
 * Downloads an update package in the background and hands it to the system installer.
 * onStartCommand reads the URL, file name and app name extras, shows a progress notification built
 * from RemoteViews, creates MyHandler on the calling looper, and starts the downFile worker
 * thread. The worker streams the response into a file in FileUtil's save directory and posts codes
 * to MyHandler: 3 for progress, 2 with the finished file, 4 with failure text. MyHandler updates
 * or cancels the notification, launches the installer and stops the service. download_precent is
 * shared by both threads.
 */
package com.dalnovex.goutong.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 后台更新应用
 */
public class UpdateService extends Service {
	public static final String TAG = UpdateService.class.getSimpleName();
	/**
	 * 下载url
	 */
	public static final String DOWNLOAD_URL = UpdateService.class.getName()
			+ ".downloadUrl";

	/**
	 * 下载文件名
	 */
	public static final String DOWNLOAD_FILE_NAME = UpdateService.class
			.getName() + ".downloadFileName";

	/**
	 * 下载应用名称
	 */
	public static final String DOWNLOAD_APP_NAME = UpdateService.class.getName()
			+ ".downloadAppName";

	// 下载临时名称
	private static final String DOWNLOAD_TMP_FILE_NAME = "tmp.apk";

	private MyHandler myHandler; // handler 句柄
	private File tempFile = null; // 下载文件

	// 取消下载标志位(true取消，false下载)
	private boolean cancelUpdate = false;
	/**
	 * Last percentage reported; the download thread writes it and MyHandler reads it when drawing
	 * progress.
	 */
	private int download_precent = 0;

	private NotificationManager nm;
	private Notification notification;
	/**
	 * The same id is used to post, update and cancel the one progress notification.
	 */
	private int notificationId = 0; // 通知id
	private RemoteViews views;

	/**
	 * 下载线程
	 * 
	 * @param url
	 *            路径
	 * @param fileName
	 *            文件名称
	 */
	private void downFile(final String url, final String fileName) {
		Log.d(TAG, "更新文件地址:" + url);
		new Thread() {
			public void run() {
				// 连接
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength(); // 获取文件长度
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						Log.d(TAG, "启动下载");
						File file = new File(
								FileUtil.getSavedFileDir(getApplicationContext()));
						// 目录不存在创建目录
						if (!file.exists() && !file.isDirectory()) {
							file.mkdirs();
						}

						// A null or empty file name falls back to tmp.apk.
						String saveFileName = fileName;
						// 临时文件名称处理
						if (TextUtils.isEmpty(saveFileName)) {
							saveFileName = DOWNLOAD_TMP_FILE_NAME;
						}

						tempFile = new File(
								FileUtil.getSavedFileDir(getApplicationContext()),
								saveFileName);

						Log.d(TAG, "更新文件保存位置:" + tempFile);

						if (tempFile.exists()) {
							tempFile.delete(); // 建立临时文件，存在即删
						}

						tempFile.createNewFile();
						// 以读出流作为参数创建一个带有缓冲的输入流
						BufferedInputStream bis = new BufferedInputStream(is);

						// 创建一个新的写入流，将读取到的数据写入到文件中
						fileOutputStream = new FileOutputStream(tempFile);
						// 以写入流作为参数创建一个带有缓冲的写入流
						BufferedOutputStream bos = new BufferedOutputStream(
								fileOutputStream);
						int read;
						// 读取数据写入到文件中
						byte[] buffer = new byte[1024];
						// Bytes written so far, the base for the percentage.
						long numWriten = 0;
						int percent = 0;
						while ((read = bis.read(buffer)) != -1) {
							// 取消更新
							if (cancelUpdate)
								break;
							bos.write(buffer, 0, read);
							numWriten += read;
							// Percent of the Content-Length written, e.g. 20,480 of 2,048,000
							// bytes gives 1; a message is posted only when it has risen by at
							// least one point, so progress is sent per whole percent, not per 1 KB
							// chunk.
							percent = (int) (((double) numWriten / (double) length) * 100);
							// 每下载完成1%更新1次进度条
							if ((percent - download_precent) >= 1) {
								// 通知UI更新下载进度
								download_precent = percent;
								Message msg = myHandler.obtainMessage(
										3,
										percent);
								myHandler.sendMessage(msg); // 发送到UI线程
							}
						}
						// 完成整个下载过程：
						// 1.将流中的最后部分数据强制输出到目的地并清空缓冲区；
						bos.flush();
						// 2.关闭流；
						bos.close();
						fileOutputStream.flush();
						fileOutputStream.close();
						is.close();
						bis.close();

					}

					// After a cancel, the partial file is deleted and no install message is
					// posted.
					if (!cancelUpdate) {
						// 安装
						Message msg = myHandler.obtainMessage(
								2, tempFile);
						myHandler.sendMessage(msg);
					} else {
						tempFile.delete();
						// 下载已取消不安装
					}
				} catch (ClientProtocolException e) {
					// Every failure path posts code 4 with the same toast text.
					Message msg = myHandler
							.obtainMessage(
									4,
									"下载更新文件失败");
					myHandler.sendMessage(msg);
				} catch (IOException e) {
					Message msg = myHandler
							.obtainMessage(
									4,
									"下载更新文件失败");
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = myHandler
							.obtainMessage(
									4,
									"下载更新文件失败");
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Runs on the looper it is given, so notification updates, the install and stopSelf happen
	 * there and not on the download thread. Code 3 redraws from download_precent, not from
	 * msg.obj.
	 */
	class MyHandler extends Handler {
		private Context context;

		public MyHandler(Looper looper, Context context) {
			super(looper);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case 3: // 下载中
					views.setTextViewText(R.id.tvProcess, "已下载" + download_precent
							+ "%");
					views.setProgressBar(R.id.pbDownload, 100, download_precent,
							false);
					notification.contentView = views;
					nm.notify(notificationId, notification);
					break;

				case 2: // 下载完成
					// Resets progress, removes the notification, starts the installer, then stops
					// the service.
					download_precent = 0;
					nm.cancel(notificationId);
					// 安装
					install((File) msg.obj, context);
					stopSelf();
					break;
				case 4: // 下载失败
					nm.cancel(notificationId);
					DialogUtil.toast(UpdateService.this, msg.obj.toString());
					break;
				case 0: // 只做toast提示
					DialogUtil.toast(context, msg.obj.toString());
					break;
				}
			}
		}
	}

	/**
	 * 安装
	 */
	private void install(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent there is no URL, so the service stops this start and asks not to be
		// restarted.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		// FLAG_NO_CLEAR keeps the user from dismissing the progress notification.
		notification.flags = Notification.FLAG_NO_CLEAR;
		// 消息提示
		notification.icon = android.R.drawable.stat_sys_download;
		String appName = intent.getStringExtra(DOWNLOAD_APP_NAME);
		if (TextUtils.isEmpty(appName)) {
			appName = getString(R.string.app_name);
		}
		notification.tickerText = appName + "更新";
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;

		views = new RemoteViews(getPackageName(), R.layout.update);
		views.setTextViewText(R.id.tvDownloadAppName, appName);
		notification.contentView = views;

		// 点击通知打开主界面
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		notification.setLatestEventInfo(this, "", "", contentItent);
		nm.notify(notificationId, notification);

		// onStartCommand runs on the main thread, so MyHandler posts back there; it must exist
		// before downFile starts, because the worker posts through it.
		myHandler = new MyHandler(Looper.myLooper(), this);
		// Code 3 draws the notification at 0% before any bytes arrive.
		Message msg = myHandler.obtainMessage(
				3, 0);
		myHandler.sendMessage(msg); // 发送到UI线程
		downFile(intent.getStringExtra(DOWNLOAD_URL),
				intent.getStringExtra(DOWNLOAD_FILE_NAME));
		return super.onStartCommand(intent, flags, startId);

	}
}
