/*
 * Abstract face of the wakeup manager. Callers get one IWakeupClient per engine, and the client's
 * start, stop and release go through the protected methods. Engines report back through the
 * on-methods with the session id they were started with.
 */
package com.syrerel.wakeup;

import android.os.Handler;
import android.os.Looper;

import com.quavador.AIError;

public abstract class WakeupManagerContext {
	
	private static WakeupManagerContext mInstance = null;

	/**
	 * Creates the single WakeupManager lazily; later calls return it and ignore their looper
	 * argument.
	 */
	public static WakeupManagerContext createInstance(Looper looper) {
		if (mInstance == null) mInstance = new WakeupManager(looper);
		return mInstance;
	}
	
	public abstract IWakeupClient getWakeupClient(WakeupEngine engine);
	
	public abstract Handler getHandler();
	
	protected abstract boolean start(WakeupEngine engine);
	
	protected abstract void stop(WakeupEngine engine);
	
	protected abstract void release(WakeupEngine engine);
	
	public abstract void onInit(WakeupEngine engine, long sessionId, int status);

	public abstract void onError(WakeupEngine engine, long sessionId, AIError error);

	public abstract void onWakeup(WakeupEngine engine, long sessionId, int pickOutIndex, 
			String pickOutWord, String pickOutOrg, String pickOutOrgPy, double pickOutScore);

	public abstract void onWakeupStart(WakeupEngine engine, long sessionId, int state);

	public abstract void onWakeupStop(WakeupEngine engine, long sessionId);

	public abstract void onNoVoice(WakeupEngine engine, long sessionId);

	public abstract void onTick(WakeupEngine engine, long sessionId);

	public abstract void onExit(WakeupEngine engine, long sessionId);
	
	/**
	 * An inner class, so every client is bound to an enclosing manager instance.
	 */
	public abstract class IWakeupClient {
		
		public abstract void setWakeupListener(WakeupModListener listener);
		
		public abstract boolean start();
		
		public abstract boolean start(long duration);
		
		public abstract void stop();
		
		public abstract void release();
	}
}
