package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.Device;
import com.syrerel.R;
import com.syrerel.auidoChan.HeadsetDataProvider;
import com.syrerel.auidoChan.HeadsetVoiceCmdBean;
import com.syrerel.help.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class HeadsetDiscoveryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** A bonded hands-free headset as the Bluetooth stack describes it. */
    private BluetoothDevice headset(String address, String name) {
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB")});
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x200404)));
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        return dev;
    }

    private static String tip(Activity discovery) {
        return ((TextView) discovery.findViewById(R.id.connTipTitle)).getText().toString();
    }

    @Test
    public void storedBondedAndFoundHeadsetsAreListedAndTheChosenOneConnectedAndStored() throws Exception {
        BluetoothDevice earlier = headset("00:1A:7D:DA:71:01", "JABRA TALK");
        HeadsetVoiceCmdBean stored = new HeadsetVoiceCmdBean();
        stored.setName("JABRA TALK");
        stored.setMacAddr("00:1A:7D:DA:71:01");
        HeadsetDataProvider.getInstance(app).addVoiceCmdTypeToLocalDB(stored);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(earlier, headset("00:1A:7D:DA:71:02", "Car kit"))));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothHeadset hfp = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hfp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        ActivityController<HeadsetDiscoveryActivity> controller = Robolectric.buildActivity(HeadsetDiscoveryActivity.class).setup();
        Activity discovery = controller.get();
        ListView list = (ListView) discovery.findViewById(R.id.devices_list);
        Device.waitFor("the headset search", () -> "请选择耳机".equals(tip(discovery)));
        Device.waitFor("the stored headset listed", () -> list.getAdapter().getCount() == 1);

        BluetoothDevice dev = headset("00:1A:7D:DA:71:13", "QCY-Q8");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        Device.waitFor("the found headset listed", () -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        assertEquals("JABRA TALK", ((TextView) list.getChildAt(0).findViewById(R.id.name_text)).getText().toString());
        assertEquals("QCY-Q8", ((TextView) list.getChildAt(1).findViewById(R.id.name_text)).getText().toString());

        shadowOf(list).performItemClick(1);
        Device.waitFor("the headset asked to connect", () -> hfp.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        Device.waitFor("connected", () -> "已连接".equals(tip(discovery)));
        Device.waitFor("the headset stored", () -> HeadsetDataProvider.getInstance(app).ifDevExist("00:1A:7D:DA:71:13"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(discovery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
        controller.pause().stop().destroy();
    }

    @Test
    public void wiredHeadsetIsListedAndChosen() throws Exception {
        ActivityController<HeadsetDiscoveryActivity> controller = Robolectric.buildActivity(HeadsetDiscoveryActivity.class).setup();
        Activity discovery = controller.get();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        ListView list = (ListView) discovery.findViewById(R.id.devices_list);
        Device.waitFor("the wired headset listed", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("线控耳机", ((TextView) list.getChildAt(0).findViewById(R.id.name_text)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertTrue(discovery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheBluetoothServiceHelpOpens() throws Exception {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, null); // Bluetooth stays off
        ActivityController<HeadsetDiscoveryActivity> controller = Robolectric.buildActivity(HeadsetDiscoveryActivity.class).setup();
        Activity discovery = controller.get();
        Device.waitFor("help opened", () -> shadowOf(discovery).peekNextStartedActivity() != null);
        Intent help = shadowOf(discovery).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("scroll_to_end", false));
        assertEquals("您没有允许开启蓝牙权限", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }
}
