package com.quavador.speech;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Uploads the JSON logs given to postJSON (grammars, dialog results) to the log server. Each log
 * waits as a file in the temporary directory; once init() has run, a worker posts the waiting logs
 * every upload interval while uploading is enabled and the network state is not "NULL", and
 * deletes each one the server has taken. The system property "upload.example" points the server
 * host elsewhere (host:port).
 */
public class AIUploadEngine {
    private static final String UPLOAD_URL = "http://"
            + System.getProperty("upload.example", "upload.example") + "/upload";

    private static AIUploadEngine instance;

    private String tmpDir;
    private volatile boolean uploadEnable;
    private volatile int uploadInterval;
    private volatile boolean networkAvailable = true;
    private Thread worker;
    private int count;

    public static synchronized AIUploadEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AIUploadEngine();
        }
        return instance;
    }

    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }

    public void setUploadEnable(boolean uploadEnable) {
        this.uploadEnable = uploadEnable;
    }

    /** @param uploadInterval milliseconds between two uploads */
    public void setUploadInterval(int uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    /** "NULL" holds the uploads back until another state is set. */
    public void setNetWorkState(String state) {
        networkAvailable = !"NULL".equals(state);
    }

    public synchronized void init() {
        if (worker != null) {
            return;
        }
        worker = new Thread("AIUploadEngine") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(uploadInterval);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (uploadEnable && networkAvailable) {
                        uploadWaiting();
                    }
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    /** Queues the log; without a temporary directory there is nowhere to keep it. */
    public synchronized void postJSON(JSONObject json) {
        if (tmpDir == null) {
            return;
        }
        File file = new File(tmpDir, System.currentTimeMillis() + "_" + (count++) + ".json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }

    private void uploadWaiting() {
        File[] files;
        synchronized (this) {
            if (tmpDir == null) {
                return;
            }
            files = new File(tmpDir).listFiles((dir, name) -> name.endsWith(".json"));
        }
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(Files.readAllBytes(file.toPath()));
                }
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code != 200) {
                    return;
                }
                file.delete();
            } catch (Exception e) {
                if (conn != null) {
                    conn.disconnect();
                }
                // Tried again after the next interval.
                return;
            }
        }
    }
}
