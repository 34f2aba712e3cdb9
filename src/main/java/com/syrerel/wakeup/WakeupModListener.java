/*
 * Receives one wakeup client's events, already filtered to that client's current session.
 */
package com.syrerel.wakeup;

import com.quavador.AIError;

public interface WakeupModListener {

	public void onError(AIError error);

	public void onWakeup(int wordID, String word, String originText, String ppText, double score);
	
	public void onWakeupStart(int state);
	
	public void onWakeupStop();
	
	public void onNoVoice();
	
	public void onTick();
}
