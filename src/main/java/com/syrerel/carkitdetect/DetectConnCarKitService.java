/*
 * Runs as a started service that reacts to two actions. A connection check reads the current
 * headset device info from the audio channel manager and, on a car kit match, hands off to
 * DetectConnCarKit on the thread pool. An exit request stops the service.
 */
package com.syrerel.carkitdetect;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.ThreadPoolManager;

/**
 * 检测手机是否连接了车机
 */
public class DetectConnCarKitService extends Service {

    private static final String TAG = "DetectConnCarKitService";

    public final static String ACTION_DETECT_CONN_CARKIT = "com.syrerel.syrerel.aciton_detect_conn_carkit";
    public final static String ACTION_DETECT_EXIT = "com.syrerel.syrerel.aciton_detect_exit";

    public DetectConnCarKitService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers use startService with one of the two actions.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DETECT_CONN_CARKIT.equals(action)) {
                Bundle headsetDeviceInfo = MyApplication.getApplication().getAudioChanManager().getHeadsetDeviceInfo();
                AILog.d(TAG, "detected is conn carkit: " + headsetDeviceInfo);
                if (headsetDeviceInfo != null){
                    // A missing key reads as 0, which never passes the car kit check, so such
                    // devices are ignored.
                    int majorClass  = headsetDeviceInfo.getInt("major class", 0);
                    int deviceClass = headsetDeviceInfo.getInt("device class", 0);
                    if(majorClass==0x400 && deviceClass==0x408){//蓝牙音视频类设备中的车载设备
                        // start is queued on the thread pool, so onStartCommand returns without
                        // waiting for the dialog logic.
                        ThreadPoolManager.getInstance().addAsyncTask(new Runnable(){
                            @Override
                            public void run() {
                                DetectConnCarKit.getInstance().start(DetectConnCarKitService.this, "检测到您已经进入车内，帮您开启车载模式，");
                            }
                        });
                    }
                }
            }
            else if (ACTION_DETECT_EXIT.equals(action)) {
                stopSelf();
            }
            // A delivered intent returns START_STICKY. A null intent, which Android passes when it
            // restarts a sticky service, returns START_STICKY_COMPATIBILITY.
            return START_STICKY;
        }

        return START_STICKY_COMPATIBILITY;
    }
}
