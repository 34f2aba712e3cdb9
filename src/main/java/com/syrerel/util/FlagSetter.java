/*
 * Wraps an int bit set in which setFlag ORs bits in and rmFlag clears them. checkFlag is true only
 * when every bit of its argument is set, so with mflag 0b101, checkFlag(0b001) is true,
 * checkFlag(0b011) is false, and checkFlag(0) is always true.
 */
package com.syrerel.util;

import com.syrerel.common.util.AILog;

public class FlagSetter {

    public static final String TAG = "FlagSetter";
    
    private int mflag = 0;
    
    public boolean checkFlag(int flag) {
        int result = mflag & flag;
        return result == flag;
    }
    
    public void setFlag(int flag) {
        mflag |= flag;
        AILog.d(TAG, "obj:" + this.hashCode() + ", set flag:" + flag + ", sum: "+ mflag);

    }   
 
    public void rmFlag(int flag) {
        mflag &= (~flag);
        AILog.d(TAG, "obj:" + this.hashCode() + ", rm flag:" + flag + ", sum: "+ mflag);
    }
    
    public void clearFlag() {
        mflag &= 0;
    }
    
    public int getFlag() {
        return mflag;
    }
}
