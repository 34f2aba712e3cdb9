/*
 * Arbitrates several wakeup engines so that at most one client is marked active at a time. Each
 * engine gets one client record in a shared array guarded by mClientsLock, and the record holds
 * its state, listener and current session id. Client start, stop and release calls are posted to a
 * Handler, so launching and switching run in order on one looper thread. Starting an engine while
 * another is active stops the active one and parks the new one as pending; when the running engine
 * reports exit or a client is released, the pending one is started about one second later. Engine
 * callbacks reach a client's listener only when their session id matches the client's latest.
 */
package com.syrerel.wakeup;

import android.os.Handler;
import android.os.Looper;

import com.syrerel.common.util.AILog;
import com.quavador.AIError;

final class WakeupManager extends WakeupManagerContext {
	
	private final String TAG = "WakeupManager";
	
	/**
	 * A client record moves between inactive, pending (waiting for the active engine to exit),
	 * active (running) and null (released, after which the client refuses further calls).
	 */
	enum WakeupClientState {
		
		CLIENT_INACTIVE, 
		CLIENT_PENDING, 
		CLIENT_ACTIVE, 
		CLIENT_NULL;
	}
	
	/**
	 * Client records indexed by slot: the array starts with 4 slots, released slots become null
	 * and are reused, and the array only ever grows.
	 */
	private WakeupClientImpl[] mClients = new WakeupClientImpl[4];
	private final Object mClientsLock = new Object();
	/**
	 * Every launch, stop and release is posted here, so they run one after another on the given
	 * looper.
	 */
	private Handler mHandler;
	
	public WakeupManager(Looper looper) {
		super();
		mHandler = new Handler(looper);
	}
	
	public IWakeupClient getWakeupClient(WakeupEngine engine) {
		IWakeupClient instance = null;
		int idx = -1;
		
		synchronized (mClientsLock) {
			
			// Reuse the client of this engine, otherwise take the first free slot or grow the array
			int count = 0;
			for (; count<mClients.length; count++) {
				if (mClients[count] != null && mClients[count].getWakeupEngine() == engine) {
					return mClients[count];
				}
				else if (mClients[count] == null) {
					
					if (idx == -1) {
						idx = count;
					}
				}
			}
			
			instance = new WakeupClientImpl(this, engine);
			
			// No free slot was found, so the array grows by exactly one; for example, 4 full slots
			// become 5 with the new client at index 4.
			if (idx == -1) {
				WakeupClientImpl[] clients = new WakeupClientImpl[count+1];
				System.arraycopy(mClients, 0, clients, 0, count);
				mClients = clients;
				mClients[count] = (WakeupClientImpl) instance;
			}
			else { 
				mClients[idx] = (WakeupClientImpl) instance;
			}
			
			// count is the length before any growth, so this only fires when an array of 9 or more
			// slots had no free slot, and the new client is already stored by then.
			if (count > 8) {
				throw new RuntimeException("WakeupClient meets incorrect invoked");
			}
			
			return instance; 
		}
	}
	
	public Handler getHandler() {
		
		return this.mHandler;
	}
	
	/**
	 * Returns the first record in slot order with the given state, or null, so only one record per
	 * state is ever acted on.
	 */
	private WakeupClientImpl getClient(WakeupClientState state) {
		WakeupClientImpl client = null;
		
		synchronized (mClientsLock) {
			
			for (int i=0; i<mClients.length; i++) {
				if (mClients[i] == null) { continue; }
				if (mClients[i].getWakeupState() == state) {
					client = mClients[i];
					break;
				}
			}
		}
		
		return client;
	}
	
	/**
	 * Matches the engine by identity (==), and returns null once release has removed its record.
	 */
	private WakeupClientImpl getClient(WakeupEngine engine) {
		
		WakeupClientImpl client = null;
		
		synchronized (mClientsLock) {
			
			for (int i=0; i<mClients.length; i++) {
				if (mClients[i] == null) { continue; }
				if (mClients[i].getWakeupEngine() == engine) {
					client = mClients[i];
					break;
				}
			}
		}
		
		return client;
	}
	
	/**
	 * Runs on the handler thread. Any pending client is dropped to inactive and its listener gets
	 * onWakeupStop before deciding. The requested client then restarts, waits as pending, or
	 * starts at once.
	 */
	private void lauchWakeupClient(WakeupEngine engine) {
		WakeupClientImpl client = getClient(engine);

		if (client == null) {
			AILog.w(TAG, "lauchWakeupClient(), illegal engine: " + engine.toString());
			return;
		}
		
		WakeupClientImpl pendingClient = getClient(WakeupClientState.CLIENT_PENDING);
		
		if (pendingClient != null) {
			pendingClient.setWakeupState(WakeupClientState.CLIENT_INACTIVE);
			WakeupModListener listener = pendingClient.getWakeupListener(); 
			if (listener != null) listener.onWakeupStop();
		}
		
		WakeupClientImpl activeClient =  getClient(WakeupClientState.CLIENT_ACTIVE);
		
		if (activeClient != null) {
			// The same engine is already running, so its state stays active, but a fresh session
			// id makes callbacks from the old session ignored.
			if (activeClient.getWakeupEngine() == engine){
				AILog.w(TAG, "lauchWakeupClient(), engine has been active, restart it");
				client.getWakeupEngine().start(client.setSessionId(System.currentTimeMillis()));
			} 
			else {
				// Another engine is running, so it is stopped and this one is parked; the stopped
				// engine's onExit later starts it via launchPendingWakeupClient.
				activeClient.getWakeupEngine().stop();
				client.setWakeupState(WakeupClientState.CLIENT_PENDING);
			}
		}
		else {
			AILog.d(TAG, "lauchWakeupClient(), client=" + client);
			client.setWakeupState(WakeupClientState.CLIENT_ACTIVE);
			client.getWakeupEngine().start(client.setSessionId(System.currentTimeMillis()));
		}
	}
	
	/**
	 * Does nothing while any client is active, so a pending client starts only after the active
	 * one has exited or been released.
	 */
	private void launchPendingWakeupClient() {
		
		WakeupClientImpl client = getClient(WakeupClientState.CLIENT_ACTIVE);
		
		if (client != null ) { 
			AILog.w(TAG, "launchPendingWakeupClient(), Has wakeup client running!");
			return;
		}
		
		client = getClient(WakeupClientState.CLIENT_PENDING);
		
		AILog.d(TAG, "launchPendingWakeupClient(), pendingClient=" + client);
		
		if (client != null) {
			client.setWakeupState(WakeupClientState.CLIENT_ACTIVE);
			client.getWakeupEngine().start(client.setSessionId(System.currentTimeMillis()));
		}
	}

	/**
	 * Returns true as soon as the launch is queued, whatever its later outcome.
	 */
	protected boolean start(final WakeupEngine engine) {
		AILog.d(TAG, "start()");
		
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				lauchWakeupClient(engine);
			}
		});
		
		return true;
	}

	protected void stop(final WakeupEngine engine) {
		AILog.d(TAG, "stop()");
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				WakeupClientImpl client = getClient(engine);
				// A pending client is made inactive so it will not be launched later; an active
				// client keeps its state until the engine reports exit.
				if (client != null && client.getWakeupState() == WakeupClientState.CLIENT_PENDING) {
					client.setWakeupState(WakeupClientState.CLIENT_INACTIVE);
				}
				engine.stop();
			}
		});
	}

	protected void release(final WakeupEngine engine) {
		AILog.d(TAG, "release()");
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The record is removed first so that later callbacks for this engine find no
				// client; one second later any pending client may start.
				removeWakeupEngineClient(engine);
				engine.release();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						launchPendingWakeupClient();
					}
				}, 1000);
			}
		});
	}
	
	private void removeWakeupEngineClient(WakeupEngine engine) {
		
		synchronized (mClientsLock) {
			
			for (int i=0; i<mClients.length; i++) {
				if (mClients[i] == null) { continue; }
				else if (mClients[i].getWakeupEngine() == engine) {
					mClients[i] = null;
					break;
				}
			}
		}
	}
	
	private void setWakeupClientInactive(WakeupEngine engine) {
		WakeupClientImpl client = getClient(engine);
		if (client != null) client.setWakeupState(WakeupClientState.CLIENT_INACTIVE);
	}
	
	@Override
	public void onInit(WakeupEngine engine, long sessionId, int status) {
		
		// Only status -1 counts as failure, and it becomes a fixed AIError for the current
		// session's listener.
		if (status == -1) {
			AILog.e(TAG, "onInit() meets error");
			WakeupClientImpl client = getClient(engine);
			if (client != null && client.getSessionId() == sessionId) {
				WakeupModListener listener = client.getWakeupListener();
				if (listener != null) listener.onError(new AIError(70902));
			}			
		}
	}

	@Override
	public void onError(WakeupEngine engine, long sessionId, AIError error) {
		AILog.e(TAG, "onError() meets error");
		WakeupClientImpl client = getClient(engine);
		// The session check drops callbacks from an earlier start of this engine, for example one
		// still arriving after a restart gave the client a new id.
		if (client != null && client.getSessionId() == sessionId) {
			WakeupModListener listener = client.getWakeupListener();
			if (listener != null) listener.onError(error);
		}
	}

	@Override
	public void onWakeup(WakeupEngine engine, long sessionId, int pickOutIndex,
			final String pickOutWord, String pickOutOrg, String pickOutOrgPy,
			final double pickOutScore) {
		
		AILog.d(TAG, "onWakeup() wakeupWord=" + pickOutWord);
		
		WakeupClientImpl client = getClient(engine);
		
		if (client != null && client.getSessionId() == sessionId) {
			WakeupModListener listener = client.getWakeupListener();
			if (listener != null) listener.onWakeup(pickOutIndex, pickOutWord, pickOutOrg, 
					pickOutOrgPy, pickOutScore);
		}
	}

	@Override
	public void onWakeupStart(WakeupEngine engine, long sessionId, final int state) {
		AILog.d(TAG, "onWakeupStart() status=" + state);
		
		WakeupClientImpl client = getClient(engine);
		
		if (client != null && client.getSessionId() == sessionId) {
			WakeupModListener listener = client.getWakeupListener();
			if (listener != null) listener.onWakeupStart(state);
		}
	}

	@Override
	public void onWakeupStop(WakeupEngine engine, long sessionId) {
		AILog.d(TAG, "onWakeupStop()");
		
		WakeupClientImpl client = getClient(engine);
		

		if (client != null && client.getSessionId() == sessionId) {
			WakeupModListener listener = client.getWakeupListener();
			if (listener != null) listener.onWakeupStop();
		}
	}

	@Override
	public void onNoVoice(WakeupEngine engine, long sessionId) {
		AILog.d(TAG, "onNoVoice()");
		
		WakeupClientImpl client = getClient(engine);
		
		if (client != null && client.getSessionId() == sessionId) {
			WakeupModListener listener = client.getWakeupListener();
			if (listener != null) listener.onNoVoice();
		}
	}

	@Override
	public void onTick(WakeupEngine engine, long sessionId) {
		AILog.d(TAG, "onTick()");
		

		WakeupClientImpl client = getClient(engine);
		
		if (client != null && client.getSessionId() == sessionId) {
			WakeupModListener listener = client.getWakeupListener();
			if (listener != null) listener.onTick();
		}
	}

	@Override
	public void onExit(WakeupEngine engine, long sessionId) {		
		AILog.i(TAG, "onExit(), client=" + getClient(engine));
		
		final WakeupClientImpl client = getClient(WakeupClientState.CLIENT_ACTIVE);
		
		if (client != null) {
			// Acts only when the exiting engine is the active client in the same session, so an
			// exit from a superseded session does not clear the active role.
			if (client.getWakeupEngine() == engine && client.getSessionId() == sessionId) {
				setWakeupClientInactive(engine);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						launchPendingWakeupClient();
					}
				}, 1000);
			}
		}
	}

	/**
	 * Per-engine record handed out as IWakeupClient; its start, stop and release delegate to the
	 * manager, which queues the real work.
	 */
	private class WakeupClientImpl extends IWakeupClient {
		
		private WakeupManagerContext mWakeupManager;
		private WakeupEngine mWakeupEngine;
		private WakeupClientState mWakeupState = WakeupClientState.CLIENT_INACTIVE;
		private WakeupModListener mListener;
		/**
		 * Stays 0 until the first launch, then holds the launch time in milliseconds.
		 */
		private long mSessionId = 0;

		protected WakeupClientImpl(WakeupManagerContext manager, WakeupEngine engine) {
			super();
			this.mWakeupManager = manager;
			this.mWakeupEngine = engine;
		}
		
		/**
		 * Once CLIENT_NULL is set, the state never changes again, so a released client stays
		 * released.
		 */
		protected synchronized void setWakeupState(WakeupClientState state) {
			AILog.i(TAG, "setWakeupState(), state=" + state);
			if (this.mWakeupState == WakeupClientState.CLIENT_NULL) {
				AILog.w(TAG, "setWakeupState(), client has been released!");
			}
			else {
				synchronized (this) {
					this.mWakeupState = state;
				}
			}
		}
		
		protected long setSessionId(long id) {
			this.mSessionId = id;
			return mSessionId;
		}
		
		protected long getSessionId() {
			return this.mSessionId;
		}
		
		protected WakeupClientState getWakeupState() {
			return this.mWakeupState;
		}
		
		protected WakeupEngine getWakeupEngine() {
			return this.mWakeupEngine;
		}
		
		/**
		 * Returns null after release, so events for a released client are dropped.
		 */
		protected WakeupModListener getWakeupListener() {
			if (this.mWakeupState == WakeupClientState.CLIENT_NULL) {
				AILog.w(TAG, "getWakeupListener(), client has been released!");
				return null;
			}
			else {
				return this.mListener;
			}
		}

		public void setWakeupListener(WakeupModListener listener) {
			this.mListener = listener;
		}

		public boolean start() {
			
			// Uses a default duration of 8000, passed to the engine's setTickDuration.
			return this.start(8000);
		}

		public boolean start(long duration) {
			
			if (this.mWakeupState == WakeupClientState.CLIENT_NULL) {
				AILog.w(TAG, "start(), client has been released!");
				return false;
			}
			else {
				this.mWakeupEngine.setTickDuration(duration);
				return this.mWakeupManager.start(this.mWakeupEngine);
			}
		}

		public void stop() {
			
			if (this.mWakeupState == WakeupClientState.CLIENT_NULL) {
				AILog.w(TAG, "stop(), client has been released!");
			}
			else {
				this.mWakeupManager.stop(this.mWakeupEngine);
			}
		}

		public void release() {
			
			if (this.mWakeupState == WakeupClientState.CLIENT_NULL) {
				AILog.w(TAG, "release(), client has been released!");
			}
			else {
				this.mWakeupManager.release(this.mWakeupEngine);
				// The state becomes CLIENT_NULL right away, before the queued release runs, so any
				// further start, stop or release on this client only logs and returns.
				this.setWakeupState(WakeupClientState.CLIENT_NULL);
			}
		}
		
	}
}
