/*
 * Callbacks through which a headset connector reports connection-state transitions, with both new
 * and previous ConnState, plus device discovery, bonding, per-device events and error codes.
 */
package com.syrerel.auidoChan;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface HeadsetListener {
    void onStateChange(HeadsetConnector.ConnState newState, HeadsetConnector.ConnState preState);

    void onDevFound(BluetoothDevice data);

    void onWiredDevFound(String name, int state);

    void onDevBonded(Set<BluetoothDevice> data);

    void onGetEvent(BluetoothDevice data, HeadsetConnector.ConnEvent event);

    void onError(int errCode);
}
