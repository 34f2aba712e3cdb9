package com.syrerel.carkitdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.syrerel.ProgramStart;
import com.syrerel.R;
import com.syrerel.VoiceSession;
import com.syrerel.common.widget.VoiceDialog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.syrerel.UIActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * When a car kit (a Bluetooth hands-free device, class 0x408) becomes the audio channel while the
 * app runs in the background, the car mode is offered on screen and by voice.
 */
@RunWith(RobolectricTestRunner.class)
public class CarKitDetectTest {
    @Rule
    public final VoiceSession s = new VoiceSession();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothHeadset hfp = Shadow.newInstanceOf(BluetoothHeadset.class);

    /** Bluetooth on, the app's process in the background, a session listening (no headset yet). */
    @Before
    public void listeningInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                s.app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) s.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hfp);
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
    }

    @Test
    public void headsetIsNotAskedCarKitIsAskedOnScreenAndByVoiceRememberedChoiceOpensMainScreen() throws Exception {
        BluetoothDevice headset = device("00:1A:7D:DA:71:13", "QCY-Q8", 0x200404);
        connect(headset, BluetoothHeadset.STATE_CONNECTED);
        s.await("device checked", () -> s.logged("detected is conn carkit", "QCY-Q8"));
        connect(headset, BluetoothHeadset.STATE_DISCONNECTED);
        assertNull(shadowOf(s.app).peekNextStartedActivity());
        assertFalse(s.spoken("检测到您已经进入车内"));

        // The car kit: asked on screen and by voice; 确定 said opens the main screen.
        BluetoothDevice car = device("00:1A:7D:DA:71:20", "My Car", 0x200408);
        s.say("cn.wakeup", "{\"eof\":1,\"result\":{\"wakeupWord\":\"确定\",\"wakeupValue\":4}}");
        connect(car, BluetoothHeadset.STATE_CONNECTED);
        assertEquals(CarKitModeOpenDialogActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(UIActivity.class.getName(), resolve(nextStartedActivity()));
        assertTrue(s.spoken("检测到您已经进入车内"));
        connect(car, BluetoothHeadset.STATE_DISCONNECTED);

        // Next time: the dialog's confirm with "remember" opens the main screen and keeps the choice.
        connect(car, BluetoothHeadset.STATE_CONNECTED);
        Activity ask = ProgramStart.follow(nextStartedActivity());
        assertEquals(CarKitModeOpenDialogActivity.class, ask.getClass());
        VoiceDialog asking = (VoiceDialog) VoiceSession.field(DetectConnCarKit.getInstance(), "mVoiceDialog");
        assertTrue(asking.isShowing());
        ask.findViewById(R.id.rememberCheckBox).performClick();
        ask.findViewById(R.id.confirmButton).performClick();
        assertTrue(ask.isFinishing());
        assertFalse("the voice question stops once answered on screen", asking.isShowing());
        assertEquals(UIActivity.class.getName(), resolve(nextStartedActivity()));
        assertTrue(PrefHelper.isRememberAutoStartUpCarKitModeWhenDetectEnv(s.app));
        assertTrue(PrefHelper.isAutoStartUpCarKitModeWhenDetectEnv(s.app));
        connect(car, BluetoothHeadset.STATE_DISCONNECTED);

        // And from then on the main screen opens without asking.
        connect(car, BluetoothHeadset.STATE_CONNECTED);
        assertEquals(UIActivity.class.getName(), resolve(nextStartedActivity()));
    }

    private BluetoothDevice device(String address, String name, int bluetoothClass) {
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, bluetoothClass)));
        return dev;
    }

    /** The hands-free profile connects or disconnects the device, as the Bluetooth stack reports it. */
    private void connect(BluetoothDevice dev, int state) {
        if (state == BluetoothHeadset.STATE_CONNECTED) shadowOf(hfp).addConnectedDevice(dev);
        else shadowOf(hfp).removeDevice(dev);
        s.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        s.pump();
    }

    private Intent nextStartedActivity() {
        s.await("an activity started", () -> shadowOf(s.app).peekNextStartedActivity() != null);
        return shadowOf(s.app).getNextStartedActivity();
    }

    private String resolve(Intent intent) {
        return s.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }
}
