package com.syrerel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.auidoChan.BluetoothHeadsetHelper;
import com.syrerel.auidoChan.HeadsetConnector;
import com.syrerel.auidoChan.ResManager;
import com.syrerel.auidoChan.WiredHeadsetHelper;
import com.syrerel.grant.PermissionApplyHelper;
import com.syrerel.model.AppsData;
import com.syrerel.music.MusicModule;
import com.syrerel.notification.NotificationPeekerService;
import com.syrerel.server.LocalServer;
import com.syrerel.syrerel.HeadsetApplication;
import com.syrerel.time.TimePeekingModule;
import com.syrerel.util.UsageStorage;
import com.syrerel.wakeup.WakeupManagerContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The real HeadsetApplication as a device hosts it, with what Robolectric doesn't provide: before its
 * onCreate runs, singletons of an earlier start in this JVM are gone (a fresh process), the permissions
 * that the manifest asks for are granted (install-time grants at this target level), external storage
 * is mounted, sound files play (for 1 s), the system's sticky battery state is there, the server
 * stand-in runs on this machine (stubs/ LocalServer, which points the code's host names at it), a
 * bindService to the app's own service gets that service's binder, and Bluetooth SCO audio is available
 * off call, as on a phone. Set in robolectric.properties.
 */
public class HostApplication extends HeadsetApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            PackageInfo info = base.getPackageManager().getPackageInfo(base.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(this).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each start is a fresh process: singletons that an earlier start made in this JVM go (the
        // wired-headset helper is made when its class loads, so it is made anew).
        for (Class<?> type : new Class<?>[] {HeadsetConnector.class, AudioChanManager.class, BluetoothHeadsetHelper.class,
                WiredHeadsetHelper.class, ResManager.class, WakeupManagerContext.class, UIEventHandler.class,
                PermissionApplyHelper.class, AppsData.class, UsageStorage.class, MusicModule.class, TimePeekingModule.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    ReflectionHelpers.setStaticField(field,
                            type == WiredHeadsetHelper.class ? ReflectionHelpers.callConstructor(type) : null);
                }
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf((AudioManager) base.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        try {
            LocalServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        Intent intent = new Intent(this, NotificationPeekerService.class);
        IBinder binder = Robolectric.buildService(NotificationPeekerService.class, intent).create().get().onBind(intent);
        shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        super.onCreate();
    }
}
