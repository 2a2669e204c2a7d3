/*
 * Checks the server for a newer app build and walks the user through updating. checkVersion sends
 * the installed versionCode, decodes the reply, and then takes one of three paths: it forces an
 * in-app download, offers an optional update handled by UpdateService, or reports that no update
 * is needed. A forced download runs on a worker thread that posts progress to the static handler.
 * The handler fills the progress dialog and, once the download is complete, offers to install the
 * package if its name and signatures match the running app. All state is static, so the activity
 * must be set through initUpdateUtil or download before any method uses it.
 */
package com.dalnovex.goutong.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.model.UpdateResponse;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SpUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 版本更新检测
 */
public class UpdateUtil {
    public static final String TAG = UpdateUtil.class.getSimpleName();
    /**
     * Holds the installed versionCode as text after getCurrentVersion succeeds, and is empty until
     * then.
     */
    public static String currentVersion = "";
    /**
     * Shared by every instance and by the static helpers; initUpdateUtil and download replace it,
     * and the dialogs and intents below use whichever activity was stored last.
     */
    private static Activity activity;
    /**
     * The dialogs are kept in static fields so that their own click listeners can reach and
     * dismiss them.
     */
    private static Dialog updateConfirmDialog;
    private static Dialog confirmDialog = null;
    private static Dialog setupConfirmDialog;
    private static Dialog pgDialog;
    /**
     * Looked up in initDownloadProgress and read by handler; stays null until a download has
     * started.
     */
    private static ProgressBar pbDownload;
    private static TextView tvProcess;
    /**
     * These codes are sent by the Handler overload of checkVersion. requreUpdate means the user
     * accepted an optional update, noVersion means no update is needed, it was declined or it was
     * already offered, and networkError means a failed or non-success reply.
     */
    public final static int requreUpdate = 32153565; //需要更新
    public final static int noVersion = 254653565; //不需要更新
    public final static int networkError = 254653445; //网络错误
    /**
     * Per-instance Gson that decodes the server's data payload and encodes the request map.
     */
    private Gson gson = new Gson();
    public final static int routeVersion = 23443565; //路由更新信息
    /**
     * Receives progress messages (what 1) and failure messages (what -1) posted by the worker
     * thread in download.
     */
    private static Handler handler = new Handler() {

        public void handleMessage(Message msg) { // handle message
            switch (msg.what) {
                case 1:
                    // Turns the byte count into a percentage of the max that download set; for
                    // example, size 512 with max 2048 gives 0.25 × 100 = 25, shown as "已下载25%".
                    int size = msg.getData().getInt("size");
                    pbDownload.setProgress(size);
                    int result = (int) (((double) size / (double) pbDownload.getMax()) * 100);
                    tvProcess.setText("已下载" + result + "%");
                    LogUtil.logD(TAG, "getProgress():" + pbDownload.getProgress() + "/getMax():" + pbDownload.getMax());
                    // The clamp in download keeps size at or below the max, so the final report
                    // equals it exactly. The isShowing check stops a repeated full-size message
                    // from opening the install prompt again after the dialog is dismissed.
                    if (pbDownload.getProgress() == pbDownload.getMax() && pgDialog.isShowing()) {//下载完成
                        pgDialog.dismiss();
                        setupApp();
                    }
                    break;
                case -1:
                    // A failure only shows a toast; the progress dialog stays on screen.
                    DialogUtil.toast(activity, "更新失败");
                    break;

            }
        }

        ;
    };


    /**
     * 比较版本号大小
     *
     * @param oldVersion
     * @param newVersion
     * @return true:需要更新
     */
    public static boolean compareVersion(String oldVersion, String newVersion) {
        // Versions are compared as floats. "3" against "4" returns true, while "2.0" against "2"
        // parses to equal values and returns false.
        try {
            if (Float.valueOf(oldVersion) < Float.valueOf(newVersion))
                return true;
        } catch (NumberFormatException ex) {
            // Text that is not a number, including an empty string, ends here and the method
            // returns false.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * @param activity
     * @param path     下载路径
     * @param saveDir  文件保存的路径
     */
    public static void download(final Activity activity,
                                final String path, final File saveDir) {
        // Stored statically because initDownloadProgress, handler and setupApp all read the
        // activity.
        UpdateUtil.activity = activity;

        // The dialog and pbDownload must exist before the thread starts, because both the thread
        // and handler use pbDownload.
        initDownloadProgress();
        pgDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 文件保存位置
                    FileDownloader loader = new FileDownloader(activity, path, saveDir, 1);
                    // The total size is read first so that the progress max is set before any size
                    // callback arrives.
                    int size = loader.getFileSize();
                    pbDownload.setMax(size);
                    // Each size callback is forwarded to handler as a message instead of setting
                    // the progress bar from this thread.
                    loader.download(new DownloadProgressListener() {
                        public void onDownloadSize(int size) {
                            Message msg = new Message();
                            msg.what = 1;

                            //可能出现已下载为102%的情况
                            if (size > pbDownload.getMax())
                                size = pbDownload.getMax();
                            // The clamped value is sent, so a report such as 2100 against a max of
                            // 2048 arrives as 2048 and still counts as complete.
                            msg.getData().putInt("size", size);
                            handler.sendMessage(msg);
                        }
                    });
                } catch (Exception e) {
                    // Any exception while sizing or downloading becomes a what -1 message, which
                    // handler turns into a toast.
                    Log.e(TAG, e.getMessage(), e);
                    Message msg = new Message();
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 创建下载进度对话框
     */
    private static void initDownloadProgress() {
        pgDialog = new Dialog(activity, R.style.dialog);
        // The dialog cannot be dismissed by an outside touch; the cancel button ends the process,
        // so a forced update has no way back to the old build.
        pgDialog.setCanceledOnTouchOutside(false);
        pgDialog.setContentView(R.layout.force_update);
        pbDownload = (ProgressBar) pgDialog.findViewById(R.id.pbDownload);
        pbDownload.setProgress(0);
        tvProcess = (TextView) pgDialog.findViewById(R.id.tvProcess);
        Button btnCancel = ((Button) pgDialog.findViewById(R.id.btnCancel));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);

            }
        });

    }

    /**
     * 新版本安装
     */
    private static void setupApp() {

        // Confirming starts installation, while declining exits the process.
        setupConfirmDialog = DialogUtil.confirm(activity, "新版本已下载完成，现在就安装么?", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setupConfirmDialog.dismiss();
                // Expects the downloaded package to be named goutong.apk in the saved-file
                // directory.
                File apk = new File(FileUtil.getSavedFileDir(activity), "goutong.apk");
                // The install intent is only sent when the archive matches this app's package name
                // and signatures; otherwise a toast is shown and the file is left in place.
                if (!hasSameSignature(apk)) {
                    DialogUtil.toast(activity, "更新失败");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the installer activity start as its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The package-archive MIME type with a file URI directs the intent to a package
                // installer.
                intent.setDataAndType(
                        Uri.fromFile(apk),
                        "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupConfirmDialog.dismiss();
                System.exit(0);
            }
        });

    }

    /**
     * 校验安装包与当前应用的包名及签名是否一致
     */
    private static boolean hasSameSignature(File apk) {
        // getPackageArchiveInfo returns null for a file it cannot parse; that case, and an archive
        // without signatures, both return false.
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            // Arrays.equals compares the two signature arrays element by element and in order. A
            // lookup failure for the installed package returns false.
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return activity.getPackageName().equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Optional updates are handed to UpdateService, which receives the download URL and the fixed
     * file name goutong.apk, instead of running the in-process download.
     */
    private static void update(String url) {

        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra(UpdateService.DOWNLOAD_URL, url);
        intent.putExtra(UpdateService.DOWNLOAD_FILE_NAME, "goutong" + ".apk");
        activity.startService(intent);
    }


    ////////////////////////////	检查更新版本				////////////////

    /**
     * 检查更新版本
     *
     * @param isShownLoading true：显示加载框
     */
    public void checkVersion(boolean isShownLoading) {
        // Refreshes currentVersion; if the lookup fails, the earlier value, possibly empty, is
        // sent.
        getCurrentVersion();
        Map<String, Object> client = new HashMap<>();
        client.put("CLIENT_VERSION", currentVersion);
        client.put("CLIENT_OS", "Android");
        // isShownLoading is forwarded to RemotePostService, and the callback below handles the raw
        // result and its data payload.
        RemotePostService rp = new RemotePostService(activity, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String result, String data) {
                try {
                    JSONObject response = new JSONObject(result);
                    // getString throws JSONException when a key is missing, which the catch below
                    // absorbs.
                    String rtnCode = response.getString("rtnCode");
                    String rtnMsg = response.getString("rtnMsg");

                    // Only the code "000000" is processed; any other code is dropped without a
                    // message to the user.
                    if ("000000".equals(rtnCode)) {
                        UpdateResponse ur = gson.fromJson(data, UpdateResponse.class);
                        String newVersion = ur.version_id;
                        // An empty download_path falls back to the configured update URL.
                        final String url = TextUtils.isEmpty(ur.download_path) ? GTServerConfig.getUpdateUrl() : ur.download_path;
                        // is_resquire 1 means a newer build exists, and isupload 1 makes it
                        // mandatory.
                        if (ur.is_resquire == 1) {//需更新
                            if (ur.isupload == 1) {//强制更新
                                confirmDialog = DialogUtil.confirm(activity, "检测到有新版本，只有升级后才可正常使用，现在就升级么？", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        //下载文件
                                        confirmDialog.dismiss();
                                        File f = new File(FileUtil.getSavedFileDir(activity));
                                        // Creates the save directory if it is missing, before
                                        // download writes into it.
                                        if (!f.exists() && !f.isDirectory()) {
                                            f.mkdirs();
                                        }
                                        File ff = new File(FileUtil.getSavedFileDir(activity) + File.separatorChar + "goutong.apk");

                                        download(activity, url, f);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        System.exit(0);

                                    }
                                });
                                confirmDialog.setCanceledOnTouchOutside(false);
                            } else {//提示更新
                                // Records the remote version for haveNewVersion and marks a new
                                // version as known for the whole app.
                                SpUtils.putValueToSp(activity, "remote_virsion", newVersion);
                                AppContext.haveNewVersion = true;
                                updateConfirmDialog = DialogUtil.confirm(activity, "检测到新版本，现在就升级么？", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        updateConfirmDialog.dismiss();
                                        update(url);
                                    }

                                });
                                updateConfirmDialog.setCanceledOnTouchOutside(false);
                            }
                        } else {//无需升级
                            // Any is_resquire value other than 1 is treated as up to date.
                            DialogUtil.toast(activity, "当前版本已经是最新版本");

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, false, isShownLoading, 0x00);

        // Sends the request with the client map serialized to JSON by gson.
        rp.execute(GTServerConfig.getBasicUrl(), "CW0118", "{}", gson.toJson(client));
    }


    ////////////////////////////	检查更新版本	重载			////////////////

    /**
     * 检查更新版本
     *
     * @param isShownLoading true：显示加载框
     */
    public void checkVersion(boolean isShownLoading, final Handler mHandler) {
        // Works like checkVersion(boolean) but reports each outcome to mHandler instead of
        // toasting, so the caller can continue its own flow.
        getCurrentVersion();
        Map<String, Object> client = new HashMap<>();
        client.put("CLIENT_VERSION", currentVersion);
        client.put("CLIENT_OS", "Android");
        RemotePostService rp = new RemotePostService(activity, new RemotePostService.IPostTask() {

            @Override
            public void callBack(String result, String data) {
                try {
                    JSONObject response = new JSONObject(result);
                    String rtnCode = response.getString("rtnCode");
                    String rtnMsg = response.getString("rtnMsg");

                    if ("000000".equals(rtnCode)) {
                        UpdateResponse ur = gson.fromJson(data, UpdateResponse.class);
                        String newVersion = ur.version_id;
                        final String url = TextUtils.isEmpty(ur.download_path) ? GTServerConfig.getUpdateUrl() : ur.download_path;
                        if (ur.is_resquire == 1) {//需更新
                            if (ur.isupload == 1) {//强制更新
                                confirmDialog = DialogUtil.confirm(activity, "检测到有新版本，只有升级后才可正常使用，现在就升级么？", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        //下载文件
                                        confirmDialog.dismiss();
                                        File f = new File(FileUtil.getSavedFileDir(activity));
                                        if (!f.exists() && !f.isDirectory()) {
                                            f.mkdirs();
                                        }

                                        download(activity, url, f);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        System.exit(0);

                                    }
                                });
                                confirmDialog.setCanceledOnTouchOutside(false);
                            } else {//提示更新
                                SpUtils.getIntToSp(activity, "remote_virsion");
                                // The prompt is offered once per process. The flag is set to true
                                // below on both branches, so later checks send noVersion without
                                // showing a dialog.
                                if (!AppContext.haveNewVersion) {
                                    updateConfirmDialog = DialogUtil.confirm(activity, "检测到新版本，现在就升级么？", new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // The caller learns of acceptance before UpdateService
                                            // is started.
                                            mHandler.sendEmptyMessage(requreUpdate);
                                            updateConfirmDialog.dismiss();
                                            update(url);
                                        }

                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            updateConfirmDialog.dismiss();
                                            mHandler.sendEmptyMessage(noVersion);
                                        }
                                    });
                                    updateConfirmDialog.setCanceledOnTouchOutside(false);
                                } else {
                                    // A new version was already offered earlier, so the caller is
                                    // told to go on as if no update exists.
                                    mHandler.sendEmptyMessage(noVersion);
                                }
                                AppContext.haveNewVersion = true;
                            }
                        } else {//无需升级
                            //给出不需要提升的提示
                            mHandler.sendEmptyMessage(noVersion);
                        }
                    } else {

                        // A non-success return code is reported as networkError, the same as a
                        // parse failure.
                        mHandler.sendEmptyMessage(networkError);
                    }

                } catch (Exception e) {
                    // JSON errors, missing keys and Gson failures all land here.
                    mHandler.sendEmptyMessage(networkError);
                    e.printStackTrace();
                }

            }
        }, false, isShownLoading, 0x00);

        rp.execute(GTServerConfig.getBasicUrl(), "CW0118", "{}", gson.toJson(client));
    }


    /**
     * 获取当前版本号
     *
     * @return
     */
    public String getCurrentVersion() {
        // Uses versionCode, not versionName; for example, versionCode 12 gives "12". On failure it
        // shows a toast, leaves currentVersion as it was and returns "".
        String version = "";
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            currentVersion = String.valueOf(pinfo.versionCode);
            version = currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            DialogUtil.toast(activity, "版本检测失败");
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 判断是否有新的版本
     */
    public boolean haveNewVersion() {
        // Compares the installed versionCode with the version that checkVersion stored; for
        // example, 12 against a stored "13" returns true, and a stored value that does not parse
        // as a number returns false.
        currentVersion = getCurrentVersion();
        String remoteVersion = SpUtils.getStringToSp(activity, "remote_virsion");
        return compareVersion(currentVersion, remoteVersion);
    }


    /**
     * 可从其他类中初始化
     *
     * @param c
     */
    public void initUpdateUtil(Activity c) {
        // Must run before checkVersion, getCurrentVersion or haveNewVersion, because they all read
        // the static activity.
        activity = c;

    }
}
