package com.quavador.common;

/**
 * 共用消息线程（与 {@link LooperHolder} 为同一线程）
 */
public final class SharedHandlerThread {
    private SharedHandlerThread() {
    }

    public static LooperHolder getInstance() {
        return LooperHolder.getInstance();
    }
}
