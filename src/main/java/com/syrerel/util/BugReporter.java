/*
 * Gathers diagnostics into the app's cache directory. trackBugInfo makes sure that directory
 * exists, asks the application object to dump its state, copies up to three database files there,
 * and then writes a logcat snapshot to bug.log. Each copy and the logcat dump catch their own
 * errors and only print them, so one failed copy does not stop the later steps.
 */
package com.syrerel.util;

import android.content.Context;

import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.FileUtil;
import com.quavador.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BugReporter {


    public static final String TAG = "BugReporter";
    public static final String BUG_LOG_FILE = "bug.log";

    private Context mContext;

    public BugReporter(Context context) {
        this.mContext = context;
    }

    /**
     * Every artifact written by this class goes into this one directory.
     */
    public File getBugLogDir() {
        File dir = mContext.getCacheDir();
        return dir;
    }

    public void trackBugInfo() {
        File dir = getBugLogDir();

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                AILog.e(TAG, "create cache dir failed!");
                // If the directory cannot be created, nothing else is collected.
                return;
            }
        }

        // trace something.
        MyApplication.getApplication().dump();
        copyDatabases();

        dumpLogcat();
    }

    /**
     * 记录logcat输出
     */
    public void dumpLogcat() {
        AILog.d(TAG, "dump logcat...");

        Process process = null;
        try {
            File logFile = new File(getBugLogDir(), BUG_LOG_FILE);
            // Waits for logcat to finish so the file is complete before the next line runs.
            process = Runtime.getRuntime().exec("logcat -d -v time -f " + logFile.getAbsolutePath());
            process.waitFor();
            // With ownerOnly set to false, the log becomes readable by all users, not just the
            // app.
            logFile.setReadable(true, false);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                // The logcat process is destroyed in every case, including an interrupted wait.
                process.destroy();
            }
        }

    }


    /**
     * Two sources sit under Util.getResourceDir and one under the app's databases folder. Each
     * source that exists replaces a file of the same name in the cache directory, and missing
     * sources are skipped.
     */
    private void copyDatabases() {
        String sdDir = Util.getResourceDir(mContext);
        String kdb = "kdb.sqlite";
        String lex = "lex.sqlite";

        String appdbDir = mContext.getApplicationInfo().dataDir+"/databases/";
        String appdb = "apps_config.db";

        File destDir = getBugLogDir();

        File kdb_sqlite = new File(sdDir, kdb);
        File lex_sqlite = new File(sdDir, lex);
        File apps_sqlite = new File(appdbDir, appdb);

        if (kdb_sqlite != null && kdb_sqlite.exists()) {
            File dest_kdb = new File(destDir, kdb);

            if (dest_kdb != null && dest_kdb.exists()) {
                dest_kdb.delete();
            }

            copy(kdb_sqlite, dest_kdb);
        }

        if (lex_sqlite != null && lex_sqlite.exists()) {
            File dest_lex = new File(destDir, lex);
            if (dest_lex != null && dest_lex.exists()) {
                dest_lex.delete();
            }

            copy(lex_sqlite, dest_lex);
        }

        if (apps_sqlite != null && apps_sqlite.exists()) {
            File dest_apps_sqlite = new File(destDir, appdb);
            if (dest_apps_sqlite != null && dest_apps_sqlite.exists()) {
                dest_apps_sqlite.delete();
            }

            copy(apps_sqlite, dest_apps_sqlite);
        }
    }

    /**
     * 拷贝文件
     *
     * @param orignal
     * @param dest
     */
    private void copy(File orignal, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            // orignal to read. dest to write.
            in = new FileInputStream(orignal);
            out = new FileOutputStream(dest);
            // A 102400-byte buffer. For example, a 256000-byte file copies in three reads: 102400,
            // 102400 and 51200 bytes.
            byte[] buffer = new byte[1024 * 100];
            int temp = -1;
            while ((temp = in.read(buffer)) != -1) {
                //read from the orignal, write to the dest.
                out.write(buffer, 0, temp);
            }
            out.flush();
            out.close();
            in.close();

            // Logged only on success. On a failure the stack trace is printed, and the destination
            // may be left partly written.
            AILog.d(TAG,"copy success:"+dest.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These close the streams when a read or write threw before the closes inside the try
            // were reached.
            FileUtil.closeQuietly(out);
            FileUtil.closeQuietly(in);
        }
    }

}
