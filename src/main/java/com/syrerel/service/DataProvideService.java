/*
 * Uploads log, database and audio files from a local directory to a remote storage server on a
 * background thread. The intent action picks the directory: the external cache directory for a
 * full upload, which runs only when the active network is Wi-Fi, or the bug reporter's log
 * directory for a bug report, which does not check the network. startUpload queues a task on the
 * shared thread pool that prefixes .log and .sqlite names with a timestamp, collects .wav, .log
 * and .sqlite files and hands them to the single FileUploader. The uploader deletes the files on
 * success and stops the service on completion. A receiver registered from onCreate to onDestroy
 * cancels that same uploader when a Wi-Fi state broadcast arrives and the active network is not
 * Wi-Fi.
 */
package com.syrerel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.ThreadPoolManager;
import com.quavador.car.uploader.FileUploadListener;
import com.quavador.car.uploader.FileUploader;
import com.quavador.common.Util;

import java.io.File;
import java.io.FileFilter;

public class DataProvideService extends Service {
    public static final String TAG								= "DataProvideService";


    // 将此 BUG 反馈
    public static final String ACTION_REPORT_BUG = "com.syrerel.syrerel.report_bug";


    // 上传日志和数据文件
    public static final String ACTION_UPLOAD_ALL_DATA = "com.syrerel.syrerel.upload_all";

    /**
     * The same instance must be passed to registerReceiver and unregisterReceiver, so it is held
     * as a field.
     */
    private WiFiReceiver mWiFiReceiver = new WiFiReceiver();

    public static final String SERVER_DIR = "/syrerel/";
    /**
     * The host comes from the system property "datacollection.example", falling back to the same
     * literal, and uploads go to its /storage path.
     */
    public static final String DATA_SERVER = "http://" + System.getProperty("datacollection.example", "datacollection.example") + "/storage";
    /**
     * Passed unchanged to FileUploader.uploadFiles as its chunk-size argument.
     */
    public static final int CHUNK_SIZE = 5;

    /**
     * One uploader is shared by every queued task and by cancelUpload, so a cancel applies to
     * whatever upload it is running.
     */
    private FileUploader fileUploader;

    @Override
    public void onCreate() {
        super.onCreate();
        AILog.v(TAG, "onCreate in DataUploadService");
        fileUploader = new FileUploader();

        // Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
        // service.
        registerReceiver(mWiFiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AILog.v(TAG, "onDestory in DataUploadService");
        unregisterReceiver(mWiFiReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, and there is then no
        // action to act on.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }

        String action = intent.getAction();

        if (TextUtils.equals(action, ACTION_UPLOAD_ALL_DATA)) {
            //进行网络状态判断 ,当用wifi连接的时候才进行数据的上传
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = conMan.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null with no connection at all, so a full upload
            // request without Wi-Fi is dropped rather than queued.
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                File dir = Util.getExternalCacheDir(getApplicationContext());
                startUpload(dir);
            }

        } else if (TextUtils.equals(action, ACTION_REPORT_BUG)) {
            // Bug-report uploads skip the Wi-Fi check.
            startUpload(MyApplication.getApplication().getBugReporter().getBugLogDir());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns at once; the work runs on the thread pool, and a null or missing directory makes the
     * task do nothing.
     */
    private void startUpload(final File uploadDir) {
        AILog.v(TAG, "upload start called");
        Runnable task = new Runnable() {
            public void run() {

                if (uploadDir != null && uploadDir.exists()) {

                    // Only .log and .sqlite files are renamed in this pass, so .wav files keep
                    // their names.
                    File[] orginalFiles = uploadDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(".log") || pathname.getName().endsWith(".sqlite");
                        }
                    });

                    //第一次刷新上传文件名称和标记
                    if (orginalFiles != null) {
                        for (File file : orginalFiles) {
                            // Names starting with "14" are kept; any other name gets the current
                            // time in milliseconds and "_" prepended, for example "app.log" at
                            // time 1000 becomes "1000_app.log". The renameTo result is ignored, so
                            // a file that fails to rename is still picked up below under its old
                            // name.
                            if (!file.getName().startsWith("14")) {
                                file.renameTo(new File(file.getParent() + File.separator
                                        + System.currentTimeMillis() + "_" + file.getName()));
                            }
                        }
                    }

                    //第二次获取上传文件的文件列表
                    File[] files = uploadDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(".wav") || pathname.getName().endsWith(".log")
                                    || pathname.getName().endsWith(".sqlite");
                        }
                    });

                    // With no matching files nothing is uploaded, so no completion callback fires
                    // and the service is not stopped here. The remote directory is SERVER_DIR plus
                    // the device id plus a separator, e.g. "/syrerel/<did>/".
                    if (files != null && files.length >= 1) {
                        AILog.v(TAG, "upload dir files length = " + files.length );
                        //异步,开始上传文件
                        fileUploader.uploadFiles(files,
                                SERVER_DIR + Util.getDid(DataProvideService.this) + File.separator,
                                DATA_SERVER, CHUNK_SIZE, new FileUploadListener() {

                                    @Override
                                    public void onUploading(File file) {
                                        AILog.v(TAG, "uploading " + file.getName() + " ...");
                                    }

                                    @Override
                                    public void onUploadSuccess(File[] files) {
                                        AILog.v(TAG, "upload success.");
                                        // Each file the uploader reports as uploaded is deleted,
                                        // so the next run does not send it again.
                                        for (File file : files) {
                                            file.delete();
                                        }
                                    }

                                    @Override
                                    public void onUploadStart() {
                                        AILog.v(TAG, "upload starting ...");
                                    }

                                    @Override
                                    public void onUploadFailed(File[] mFiles) {
                                        // On failure the files stay in place and are sent by a
                                        // later upload request.
                                        AILog.w(TAG, "upload failed ! ");
                                    }

                                    @Override
                                    public void onUploadError(String e) {
                                        AILog.e(TAG, "upload error : " + e);
                                    }

                                    @Override
                                    public void onUploadCompleted() {
                                        AILog.v(TAG, "upload completed.");
                                        // Stops the whole service once the uploader reports
                                        // completion; a later upload intent starts it again.
                                        stopSelf();
                                    }
                                });
                    }
                }
            }
        };
        ThreadPoolManager.getInstance().addAsyncTask(task);

    }

    /**
     * Called only from WiFiReceiver when the device is off Wi-Fi.
     */
    private void cancelUpload() {
        fileUploader.cancel();
    }


    class WiFiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = conMan.getActiveNetworkInfo();
            // Any Wi-Fi state broadcast while the active network is missing or not Wi-Fi cancels
            // the shared uploader.
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                AILog.d("WifiReceiver", "Have Wifi Connection");
            } else {
                AILog.d("WifiReceiver", "Don't have Wifi Connection");
                cancelUpload();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
