package com.quavador.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 进程内共用的定时器线程；startTimer/cancelTimer 按名字管理任务。
 */
public final class AITimer extends Timer {
    private static AITimer instance;
    private final Map<String, TimerTask> tasks = new HashMap<String, TimerTask>();

    private AITimer() {
        super("AITimer", true);
    }

    public static synchronized AITimer getInstance() {
        if (instance == null) {
            instance = new AITimer();
        }
        return instance;
    }

    /**
     * 同名的旧任务先被取消
     */
    public synchronized void startTimer(TimerTask task, String name, long delayMs) {
        cancelTimer(name);
        tasks.put(name, task);
        schedule(task, delayMs);
    }

    public synchronized void cancelTimer(String name) {
        TimerTask old = tasks.remove(name);
        if (old != null) {
            old.cancel();
        }
    }
}
