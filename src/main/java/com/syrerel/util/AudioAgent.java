package com.syrerel.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.syrerel.common.util.AILog;

/**
 * Audio Agent to manage the audio resource.
 * Helps to handle audio focus.
 *
 */
public class AudioAgent {

	private static final String TAG = "AudioAgent";
	private Context mContext;
	private OnAudioAgentListener mInListener;
	private AudioManager mAudioManager;
	/**
	 * Stays -1 until the first focus callback. It is only recorded and logged, never read for
	 * decisions.
	 */
	private int mAudioFocusState = -1;
	private boolean mAudioFocusGained = false;
    /**
     * Constructor of AudioAgent
     * @param con      Context
     * @param listener the callback when audio event occurs, including Focus, etc.
     */
	public AudioAgent(Context con, OnAudioAgentListener listener){
		mContext = con;
		// The listener must be non-null, because the focus callbacks call it without a check.
		mInListener = listener;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	/**
	 * Listener of audio events
	 *
	 */
	public interface OnAudioAgentListener {
        /**
         * The callback when system gives back Focus to the current application.
         */
		void onAudioFocusGain();

        /**
         * The callback when the system has taken the Focus away from the current application.
         */
		void onAudioFocusLoss();
	}

    /**
     * Request the Audio Focus.
     * @return true while succeed, or false.
     */
	public boolean requestAudioFocus() {
		if(mAudioFocusGained){
			AILog.i(TAG, "requestAudioFocus(), Audio Focus has been gained!");
		}else{
			// Skipped while the flag is set, so repeated calls don't re-request. The flag becomes
			// true only when the grant is immediate.
			int result = mAudioManager.requestAudioFocus(mAudioFocusListener, 9,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			mAudioFocusGained = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
			AILog.i(TAG, "requestAudioFocus(), result=" + result);
		}
		return mAudioFocusGained;
	}

    /**
     * abandon the Audio Focus.
     */
	public void abandonAudioFocus(){
		// The flag is cleared whatever the result, so the next requestAudioFocus always asks the
		// system again.
		int result = mAudioManager.abandonAudioFocus(mAudioFocusListener);
		AILog.i(TAG, "abandonAudioFocus(), result=" + result);
		mAudioFocusGained = false;
	}

	// Audio focus state listener.
	private OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			AILog.i(TAG, "onAudioFocusChange("+focusChange+"), mAudioFocusState="+mAudioFocusState+", mAudioFocusGained="+mAudioFocusGained);
			mAudioFocusState = focusChange;
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				AILog.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
				// The listener hears about a gain only on a change from not-held, so duplicate
				// gain events don't repeat the callback.
				if(!mAudioFocusGained){
					mAudioFocusGained = true;
					mInListener.onAudioFocusGain();
				}
				break;
			// Ducking leaves the flag set and does not notify the listener.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
			// Falls through into the transient case, so both kinds of loss clear the flag and
			// notify the listener once.
			case AudioManager.AUDIOFOCUS_LOSS:
                AILog.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AILog.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                if (mAudioFocusGained) {
                    mAudioFocusGained = false;
                    mInListener.onAudioFocusLoss();
                }
				break;
			default:
				AILog.e(TAG, "Unknown audio focus change code" + focusChange);
			}
		}
	};
}
