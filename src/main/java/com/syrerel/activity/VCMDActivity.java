/*
 * Receives a voice command or web search launch, forwards it to SyreRelMonitorService with the
 * action "com.quavador.syrerel.vcmd_triged", and finishes at once without setting any layout.
 */
package com.syrerel.activity;

import android.content.Intent;
import android.os.Bundle;

import com.syrerel.common.util.AILog;
import com.syrerel.service.SyreRelMonitorService;

public class VCMDActivity extends BaseActivity {
    private static final String TAG = "VCMDActivity";

    public static final String ACTION_VOICE_COMMAND = "com.syrerel.action.voice_command";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AILog.i(TAG, "onCreate(), Voice Command / Web Search received");

        Intent it = new Intent("com.quavador.syrerel.vcmd_triged");
        // setClass makes the intent explicit for SyreRelMonitorService, and the action string
        // travels with it for the service to read.
        it.setClass(this, SyreRelMonitorService.class);
        startService(it);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AILog.i(TAG, "onDestroy()");
    }
}
