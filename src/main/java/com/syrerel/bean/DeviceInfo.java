/*
 * Describes a headset device by key, type, display name and connection state.
 */
package com.syrerel.bean;

import com.syrerel.module.TTSModule;

public class DeviceInfo {
    /**
     * Type codes for devType; the setter accepts any int.
     */
    public static final int BT_HEADSET = 0;
    public static final int WIRED_HEADSET = 1;

    /**
     * Connection states, each carrying an int from -1 for DEV_NULL up to 6 for DEV_BT_OFF, read
     * back through getValue.
     */
    public enum DevState {
        DEV_NULL(-1),
        DEV_ENABLE(0),
        DEV_DISABLE(1),
        DEV_CONNECTING(2),
        DEV_CONNECTED(3),
        DEV_CONNECT_FAILED(4),
        DEV_BT_ON(5),
        DEV_BT_OFF(6);

        private int value;

        private DevState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static TTSModule.TTSEvent getEventByValue(int value) {
            TTSModule.TTSEvent[] allevent = TTSModule.TTSEvent.values();
            TTSModule.TTSEvent result__=null;
            for (TTSModule.TTSEvent event : allevent) {
                if (value == event.getValue()) {
                    result__= event;
                    break;
                }

            }

            return result__;
        }
    }

    private String key;
	private int devType;
	private String devName;
	/**
	 * Null until setState is called; DEV_NULL is a separate, explicit value.
	 */
	private DevState state;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public int getDevType() {
		return devType;
	}
	public void setDevType(int devType) {
		this.devType = devType;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String devName) {
		this.devName = devName;
	}
	public DevState getState() {
		return state;
	}
	public void setState(DevState state) {
		this.state = state;
	}
	
	
}
