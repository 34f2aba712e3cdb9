package com.syrerel.auidoChan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.VoiceSession;
import com.syrerel.syrerel.UIActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * A voice session through a connected Bluetooth headset: a session opens the headset's audio link (SCO, by
 * voice recognition on the hands-free profile; Robolectric's headset answers with the audio-state
 * broadcasts a headset gives), listens once it is up, and releases it when the session ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothSessionTest.DeviceAdapter.class)
public class BluetoothSessionTest {
    @Rule
    public final VoiceSession s = new VoiceSession();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothHeadset hfp = Shadow.newInstanceOf(BluetoothHeadset.class);
    private BluetoothDevice dev;

    /**
     * As on a device, closing a profile proxy closes that proxy alone: the app's next getProfileProxy
     * binds again (Robolectric's adapter would drop the one proxy it hands out for good).
     */
    @Implements(BluetoothAdapter.class)
    public static class DeviceAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        }
    }

    /** Bluetooth on, the headset connects (hands-free profile) while the app runs. */
    @Before
    public void headsetConnected() {
        dev = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(dev).setName("QCY-Q8");
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x200404)));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hfp);
        s.addContact("张三", "13800138000");
        s.pump();
        shadowOf(hfp).addConnectedDevice(dev);
        s.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        s.pump();
    }

    @Test
    public void longPressListensOverTheAudioLinkReleasedAtTheEndAndOpenedByTheNextPress() {
        s.longPress();
        s.awaitListening();
        assertTrue(s.beeped(R.raw.open));
        assertTrue(hfp.isAudioConnected(dev));

        s.await("end beep", () -> s.beeped(R.raw.no_input));
        s.await("audio link released", () -> !hfp.isAudioConnected(dev));
        s.longPress();
        s.await("audio link opened", () -> hfp.isAudioConnected(dev));
        s.awaitListening();

        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        s.pump();
        assertEquals("QCY-Q8", ((TextView) main.get().findViewById(R.id.Headset_name)).getText().toString());
        main.pause().stop().destroy();
    }
}
