package com.quavador.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * SDK 公共工具：资源目录、设备标识、网络状况等。
 */
public final class Util {
    private static final String TAG = "Util";

    private Util() {
    }

    /**
     * 引擎资源的工作目录
     */
    public static String getResourceDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 把 assets 中的资源拷贝到资源目录（已存在则不再拷贝）；name 为 null 时不做事。
     *
     * @return 0 资源已就位，-1 失败
     */
    public static int copyResource(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        File target = new File(getResourceDir(context), name);
        if (target.exists()) {
            return 0;
        }
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            Logger.warn(TAG, "copy asset " + name + " failed: " + e);
            target.delete();
            return -1;
        }
    }

    /**
     * 设备标识：ANDROID_ID，取不到时为首次生成并保存的 UUID
     */
    public static synchronized String getDid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("quavador_device", Context.MODE_PRIVATE);
        id = prefs.getString("did", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("did", id).apply();
        }
        return id;
    }

    /**
     * 当前网络："wifi"、"mobile" 或 "none"
     */
    public static String getNetworkQuality(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * 运行在 Robolectric 单元测试环境中
     */
    public static boolean isUnitTesting() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    public static String newUTF8String(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * 外部缓存目录，不可用时为 null
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * 外部缓存目录下的子目录（按需创建），不可用时为 null
     */
    public static File getExternalCacheDir(Context context, String sub) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            return null;
        }
        File dir = new File(base, sub);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /**
     * 外部存储可用字节数，未挂载时为 0
     */
    public static long getAvailableExternalMemorySize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /**
     * 单元测试时在当前线程执行，否则交给主线程
     */
    public static void executeRunnableInMainOrTestThread(Context context, Runnable runnable) {
        if (isUnitTesting()) {
            runnable.run();
        } else {
            new Handler(context.getMainLooper()).post(runnable);
        }
    }

    public static void logThread(String tag) {
        Thread t = Thread.currentThread();
        Logger.d(tag, "thread: " + t.getName() + " (" + t.getId() + ")");
    }
}
