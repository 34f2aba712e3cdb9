package com.quavador.common;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * 进程内各引擎共用的消息线程
 */
public final class LooperHolder {
    private static LooperHolder instance;
    private final HandlerThread thread;

    private LooperHolder() {
        thread = new HandlerThread("quavador-shared");
        thread.start();
    }

    public static synchronized LooperHolder getInstance() {
        if (instance == null) {
            instance = new LooperHolder();
        }
        return instance;
    }

    public Looper getLooper() {
        return thread.getLooper();
    }
}
