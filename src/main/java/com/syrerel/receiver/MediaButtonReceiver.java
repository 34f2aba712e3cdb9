/*
 * Handles media-button broadcasts when a key is released. A headset-hook press held for at least
 * 500 ms starts SyreRelMonitorService with the voice-command action. The volume and media-control
 * keys are only logged.
 */
package com.syrerel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.syrerel.common.util.AILog;
import com.syrerel.service.SyreRelMonitorService;

public class MediaButtonReceiver extends BroadcastReceiver {

	private static String TAG = "MediaButtonReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		final String intentAction = intent.getAction();
		final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		// Acting only on ACTION_UP means each press is handled once, on release, when the full
		// hold time is known.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && keyEvent.getAction() == KeyEvent.ACTION_UP) {
			Log.d(TAG, "Action ---->" + intentAction + "  KeyEvent----->" + keyEvent.toString());
			int keyCode = keyEvent.getKeyCode();
			// The hold time is the up event's time minus its down time. For example, down at 1000
			// ms and up at 1700 ms gives 700, which counts as a long press, while a 300 ms hold
			// does not.
			long keyEventTime = keyEvent.getEventTime();
			long keyDownTime = keyEvent.getDownTime();

			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
				Log.d(TAG, "--------------->KEYCODE_HEADSETHOOK");
        // a long press on the headset button triggers voice command
        if ((keyEventTime - keyDownTime) >= 500) {
          Intent bindIntent = new Intent("com.quavador.syrerel.vcmd_triged");
          // setClass makes the intent explicit, so only SyreRelMonitorService gets this action.
          bindIntent.setClass(context, SyreRelMonitorService.class);
          context.startService(bindIntent);
          AILog.i(TAG, "media button headsethook received");
        }
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				Log.d(TAG, "--------------->KEYCODE_VOLUME_DOWN");
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				Log.d(TAG, "--------------->KEYCODE_VOLUME_UP");
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				Log.d(TAG, "--------------->KEYCODE_MEDIA_PLAY_PAUSE");
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				Log.d(TAG, "--------------->KEYCODE_MEDIA_PLAY");
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				Log.d(TAG, "--------------->KEYCODE_MEDIA_PAUSE");
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
				Log.d(TAG, "--------------->KEYCODE_MEDIA_NEXT");
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				Log.d(TAG, "--------------->KEYCODE_MEDIA_NEXT");
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
				Log.d(TAG, "--------------->KEYCODE_MEDIA_STOP");
			}
		}
	}
}
