/*
 * Turns wired headset plug broadcasts into channel events posted to a Handler, and keeps a
 * plugged-in flag and a headset label. One eagerly built instance is shared. getInstance swaps in
 * the latest context and handler, so events go to whichever handler was passed last.
 * registerHeadsetReceiver must run before any event arrives, and unregisterHeadsetReceiver resets
 * the flag.
 */
package com.syrerel.auidoChan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syrerel.common.util.AILog;

public class WiredHeadsetHelper {
    public static final String TAG = "WiredHeadsetHelper";
    private static WiredHeadsetHelper mInstance
            = new WiredHeadsetHelper();
    Context mContext;
    Handler mHandler;
    String mHeadsetName;
    boolean isWiredHeadsetPlugin = false;

    private WiredHeadsetHelper() {
    }

    public static WiredHeadsetHelper getInstance(
                            Context context, Handler handler) {
        mInstance.mContext = context;
        mInstance.mHandler = handler;
        return mInstance;
    }

    /*
      * catch wired headset plug events
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                // The label is a fixed string; the intent's own name extra is not read.
                String name = "线控耳机";
                int microphone = intent.getIntExtra("microphone", 0);
                mHeadsetName = name;
                AILog.d(TAG, "Plug state:" + state + " , name:" + name + " , microphone:" + microphone);

                // Only a plug with a microphone (state 1, microphone 1) counts as connected. A
                // plug without a microphone clears the flag and name but posts nothing. An unplug
                // (state 0) also posts EVENT_WIRED_DISCONNECTED.
                if(microphone==1&&state==1){
                    isWiredHeadsetPlugin = true;
                    Message.obtain(mHandler,AudioChanManager.ChannelEvent.EVENT_WIRED_CONNECTED.getValue()).sendToTarget();
                }else{
                    isWiredHeadsetPlugin = false;
                    mHeadsetName=null;
                    if(state==0){
                        Message.obtain(mHandler,AudioChanManager.ChannelEvent.EVENT_WIRED_DISCONNECTED.getValue()).sendToTarget();
                    }
                }
            }
        }
    };

    public void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(mReceiver, filter);
        AILog.d(TAG, "isWiredHeadsetOn="+isWiredHeadsetOn());
        // The flag is seeded from AudioManager so a headset already plugged in counts at
        // registration. Unlike the receiver, this ignores the microphone and leaves mHeadsetName
        // unset.
        if(isWiredHeadsetOn()){
            isWiredHeadsetPlugin = true;
        }

    }

    public void unregisterHeadsetReceiver() {
        mContext.unregisterReceiver(mReceiver);
        isWiredHeadsetPlugin=false;
    }

    public String getConnectedHeadsetName(){
        return mHeadsetName;
    }

    private boolean isWiredHeadsetOn() {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        return am.isWiredHeadsetOn();
    }

    public boolean isWiredHeadsetPlugin() {
        AILog.d(TAG, "isWiredHeadsetPlugin=" + isWiredHeadsetPlugin);
        return isWiredHeadsetPlugin;
    }

    /**
     * Re-posts EVENT_WIRED_CONNECTED when the flag is set, so a caller can replay the connection;
     * otherwise it does nothing.
     */
    public void connectHeadset(){
        if(isWiredHeadsetPlugin){
            Message.obtain(mHandler,AudioChanManager.ChannelEvent.EVENT_WIRED_CONNECTED.getValue()).sendToTarget();
        }
    }
}
