/*
 * Holds a headset's name, MAC address and the kind of voice command trigger it reported, given as
 * one of the four int constants below.
 */
package com.syrerel.auidoChan;

public class HeadsetVoiceCmdBean {
    /**
     * voiceCmdType takes one of these four values. The two-argument constructor leaves macAddr
     * null until setMacAddr is called.
     */
    public static final int UNKNOWN = 0;
    public static final int LONG_PRESS = 1;
    public static final int SHORT_PRESS = 2;
    public static final int DETECT_FAILED_UNKNOWN = 3;

    private String name;
    private String macAddr;
    private int voiceCmdType;

    public HeadsetVoiceCmdBean(String name, int voiceCmdType) {
        this.name = name;
        this.voiceCmdType = voiceCmdType;
    }

    public HeadsetVoiceCmdBean() {

    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVoiceCmdType() {
        return voiceCmdType;
    }

    public void setVoiceCmdType(int voiceCmdType) {
        this.voiceCmdType = voiceCmdType;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }
}
