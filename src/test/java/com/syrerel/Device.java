package com.syrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** What a device does around the app in tests: time passing on the app's loopers, started services run. */
public final class Device {
    private Device() {
    }

    /**
     * Idles the main looper and the app's logical thread until the condition holds; fails after 20 s. A test
     * that ends after it leaves no half-handled message on the logical thread.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(MyApplication.getApplication().getFlowHandler().getLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Runs the intents started so far for the given service as Android would: the service is created once (or
     * handed in already created) and gets onStartCommand for each. Intents for other services are dropped.
     */
    public static <T extends Service> ServiceController<T> runStartedServices(Class<T> type,
            ServiceController<T> controller) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!type.getName().equals(intent.getComponent().getClassName())) continue;
            if (controller == null) controller = Robolectric.buildService(type, intent).create();
            controller.withIntent(intent).startCommand(0, 1);
        }
        return controller;
    }
}
