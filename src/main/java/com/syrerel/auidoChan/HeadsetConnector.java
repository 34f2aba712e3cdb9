/*
 * Runs a single-instance state machine that finds, bonds, connects and reconnects a Bluetooth
 * headset, and reports its progress to a client listener. Public calls, system broadcasts,
 * profile-proxy callbacks and timer tasks never change state directly: each posts a ConnEvent as a
 * Message to one Handler on the supplied Looper. Every transferState and assignCurDev call runs
 * inside that Handler, so mState and mCurProcDev are changed on one thread. A session begins with
 * startConnector, which registers the broadcast receiver before posting EVENT_MOD_ENTER. The
 * machine then waits for the headset proxy, reports already connected and bonded devices, and
 * scans repeatedly until connect chooses a device. stopConnector, destroy or a lost or late
 * headset service brings the machine back to STATE_IDLE.
 */
package com.syrerel.auidoChan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.syrerel.common.util.AILog;
import com.syrerel.util.FlagSetter;
import com.quavador.common.AITimer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * 连接器，暴露给软于客户端的主要操作类
 */
@SuppressLint("NewApi")
public class HeadsetConnector {

	private final static String TAG = "HeadsetConnector";

	/**
	 * Lazily created by getInstance and set back to null by destroy, so the next getInstance
	 * builds a fresh connector.
	 */
	private static HeadsetConnector mInstance;

	private BluetoothAdapter mBluetoothAdapter;

	private BroadcastReceiver mDiscoverReceiver;

	/**
	 * Counts down BT_DISCOV_TIMEOUT_MS and ticks every BT_CONNECT_INTERVAL_MS, calling connectDev
	 * on each tick; it is created only when an adapter exists.
	 */
	private ConnRetryTimer mConnRetryTimer;

	private Context mContext;

	/**
	 * The client's listener, taken from the EVENT_MOD_ENTER message and set to null on exit; it
	 * may be null, so every forward checks it first.
	 */
	private HeadsetListener mOutListener;
	/**
	 * Forwards each callback to mOutListener when one is set, so the state machine can report
	 * without null checks of its own.
	 */
	private HeadsetListener mInnerListener;

	/**
	 * Changed only through transferState, which runs only on the handler thread.
	 */
	private ConnState mState = ConnState.STATE_IDLE;

	/**
	 * Guards the receiver registration so init and clean each act at most once per registration.
	 */
	private boolean mInitedFlag;

	/**
	 * The device being bonded, connected or reconnected; null when none is chosen, and compared
	 * with devEqual, which treats null as unequal to everything.
	 */
	private BluetoothDevice mCurProcDev;

	/**
	 * Set when the system reports discovery started and cleared before the finish event is posted;
	 * it is written from the receiver and from the handler thread, hence volatile.
	 */
	private volatile boolean mDiscoveryFlag;

	private FlagSetter mConnChecker = new FlagSetter();
	/**
	 * Collects per-profile disconnect flags so one EVENT_DISCONNTED can stand for both profile
	 * reports.
	 */
	private FlagSetter mDisConnChecker = new FlagSetter();

	/**
	 * Profile proxies delivered by HeadsetServiceListener; both stay null until the system
	 * connects the matching service.
	 */
	private BluetoothHeadset mHeadset;
	private BluetoothA2dp mA2dp;

	/**
	 * Profile indexes understood only by doesClassMatch.
	 */
	private static final int PROFILE_HEADSET = 0;
	private static final int PROFILE_A2DP = 1;

	/**
	 * Bit values for the two profiles; 1 | 2 gives FLAG_PROFILE_ALL, 3.
	 */
	private static final int FLAG_PROFILE_HEADSET = 1;
	private static final int FLAG_PROFILE_A2DP = 2;
	private static final int FLAG_PROFILE_ALL = 3;

	private static final int BT_CONNECT_RETRYTIME = 3;

	/**
	 * Timeouts in milliseconds: bonding 10 s, one discovery round 15 s (also the whole
	 * connect-retry window), waiting for the headset service 3 s, and 5 s between connect
	 * attempts.
	 */
	private static final int BT_BOND_TIMEOUT_MS = 10000;
	private static final int BT_DISCOV_TIMEOUT_MS = 15000;
	private static final int BT_SRV_TIMEOUT_MS = 3000;
	private static final int BT_CONNECT_INTERVAL_MS = 5000;

	private static final ParcelUuid HSP = ParcelUuid
			.fromString("00001108-0000-1000-8000-00805F9B34FB");
	private static final ParcelUuid Handsfree = ParcelUuid
			.fromString("0000111E-0000-1000-8000-00805F9B34FB");

	/**
	 * A device that reports UUIDs passes filterMatche only if it lists every UUID in this array.
	 */
	private static final ParcelUuid[] HeadsetProfileUUIDS = {
			HSP, Handsfree };

	/**
	 * Key under which AITimer tracks the discovery timeout, used to both start and cancel it.
	 */
	private static final String DISCOVER_TIMERTASK = DiscoverTimerTask.class
			.getName();

	/**
	 * Runs the state machine; all events arrive here as Messages whose what is a ConnEvent value.
	 */
	private Handler mInnerHandler;

	/**
	 * Input events of the state machine; each value is used as the Message.what code by sendEvent.
	 */
	public enum ConnEvent {

		EVENT_MOD_ENTER(0x00), EVENT_MOD_EXIT(0x01), EVENT_DISCOVER_FINISH(0x02), EVENT_FOUND(
				0x03), EVENT_BOND_TIMEOUT(0x04), EVENT_BONDED(0x05), EVENT_CONNT(
				0x06), EVENT_DISCONNT(0x07), EVENT_CONNTED(0x08), EVENT_DISCONNTED(
				0x09), EVENT_CONNT_TIMEOUT(0x0a), EVENT_SRV_ON(0x0b), EVENT_SRV_OFF(
				0x0c), EVENT_SRV_TIMEOUT(0x0d), EVENT_DISCOVER_TIMEOUT(0x0e);

		private int value;

		ConnEvent(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Linear search over the 15 constants; returns null for an unknown code, which the handler
		 * logs and drops.
		 */
		public static ConnEvent getEventByValue(int value) {
			for (ConnEvent ev : ConnEvent.values()) {
				if (value == ev.getValue()) {
					return ev;
				}
			}
			return null;
		}
	}

	/**
	 * States of the machine; mState starts at STATE_IDLE.
	 */
	public enum ConnState {
		STATE_IDLE(0x00), STATE_WAIT_RES(0x01), STATE_RES_READY(0x02), STATE_DISCOVERY(
				0x03), STATE_BONDING(0x04), STATE_CONNTING(0x05), STATE_CONNTED(
				0x06), STATE_RECONN(0x07);

		private int value;

		ConnState(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * 连接重试定时器
	 **/
	class ConnRetryTimer extends CountDownTimer {

		/**
		 * Tracks whether start has been called since the last stopRetry, so stopRetry cancels only
		 * a running countdown.
		 */
		private boolean mIsCountDownOn = false;
		private BluetoothDevice mDev;

		public ConnRetryTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Calling this while a countdown runs cancels it and restarts the full window for the new
		 * device, so only one retry sequence exists at a time.
		 */
		public void startRetry(BluetoothDevice dev) {

			if (!mIsCountDownOn) {
				mIsCountDownOn = true;
			} else {
				super.cancel();
			}
			mDev = dev;
			super.start();
		}

		public void stopRetry() {

			if (mIsCountDownOn) {
				mIsCountDownOn = false;
				super.cancel();
			}

		}

		/**
		 * Each tick retries connectDev through the headset proxy; with no proxy the attempt is
		 * skipped and only logged.
		 */
		@Override
		public void onTick(long millisUntilFinished) {

			if (mHeadset != null) {
				AILog.d(TAG, "try connect, millisUntilFinished:"
						+ millisUntilFinished);
				connectDev(mHeadset, mDev);
			} else {
				AILog.w(TAG, "mService is null, millisUntilFinished:"
						+ millisUntilFinished);
			}
		}

		/**
		 * When the window ends without the handler stopping the timer, EVENT_CONNT_TIMEOUT is
		 * posted with the device so the machine can leave STATE_CONNTING.
		 */
		@Override
		public void onFinish() {

			AILog.w(TAG, "dev:" + mDev + " reconnect timeout");
			sendEvent(ConnEvent.EVENT_CONNT_TIMEOUT, mDev);
		}
	};

	/**
	 * 连接service超时定义
	 **/
	class SrvTimerTask extends TimerTask {

		/**
		 * Runs on the timer's thread, so it only posts an event and leaves all handling to the
		 * handler.
		 */
		@Override
		public void run() {
			AILog.w(TAG, "service on timer fired\n");
			sendEvent(ConnEvent.EVENT_SRV_TIMEOUT);
		}
	}

	/**
	 * 配对超时定义
	 */
	class BondTimerTask extends TimerTask {

		/**
		 * Posted if ACTION_BOND_STATE_CHANGED has not reported the device bonded within
		 * BT_BOND_TIMEOUT_MS.
		 */
		@Override
		public void run() {

			AILog.w(TAG, "bond timer fired\n");
			sendEvent(ConnEvent.EVENT_BOND_TIMEOUT);
		}

	}

	/**
	 * 蓝牙设备搜索超时定时任务
	 */
	class DiscoverTimerTask extends TimerTask {

		/**
		 * Acts as a backstop when no discovery-finished broadcast arrives within
		 * BT_DISCOV_TIMEOUT_MS.
		 */
		@Override
		public void run() {
			AILog.w(TAG, "discover timer fired\n");
			sendEvent(ConnEvent.EVENT_DISCOVER_TIMEOUT);
		}

	}

	/**
	 * Without a default adapter nothing else is set up, and every public method checks
	 * mBluetoothAdapter so it becomes a no-op.
	 */
	private HeadsetConnector(Context context, Looper looper) {

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {

			mContext = context;
			mInnerHandler = createInnerHandler(looper);
			mConnRetryTimer = new ConnRetryTimer(BT_DISCOV_TIMEOUT_MS,
					BT_CONNECT_INTERVAL_MS);
			mInnerListener = new HeadsetListener() {

				@Override
				public void onDevFound(BluetoothDevice dev) {
					if (mOutListener != null) {
						mOutListener.onDevFound(dev);
					}
				}

				@Override
				public void onWiredDevFound(String devName, int state) {
					if (mOutListener != null) {
						mOutListener.onWiredDevFound(devName, state);
					}
				}

				@Override
				public void onDevBonded(Set<BluetoothDevice> bondedDevs) {
					if (mOutListener != null) {
						mOutListener.onDevBonded(bondedDevs);
					}
				}

				@Override
				public void onStateChange(ConnState fromState,
						ConnState toState) {
					if (mOutListener != null) {
						mOutListener.onStateChange(fromState, toState);
					}
				}

				@Override
				public void onGetEvent(BluetoothDevice dev, ConnEvent event) {
					if (mOutListener != null) {
						mOutListener.onGetEvent(dev, event);
					}
				}

				@Override
				public void onError(int errno) {
					if (mOutListener != null) {
						mOutListener.onError(errno);
					}
				}

			};
			// The receiver is only built here; init registers it.
			mDiscoverReceiver = createReceiver();
		}
	}

	/*****************************************************
	 * Helper definition
	 ******************************************************/
	private void invalidEvent(ConnEvent event) {

		AILog.w(TAG, "invalid event:" + event + ", state:" + mState);
	}

	/**
	 * Entering STATE_DISCOVERY always restarts the scan, even from STATE_DISCOVERY itself, which
	 * is how the finish and timeout events start a new round; leaving it stops the scan.
	 */
	private void transferState(ConnState state) {

		AILog.d(TAG, "transfer state, from:" + mState + " to:" + state);

		if (state == ConnState.STATE_DISCOVERY) {
			stopDiscovery();
			startDiscovery();

		} else if (mState == ConnState.STATE_DISCOVERY) {
			stopDiscovery();
		}

		// The listener is told before mState changes so fromState is still the old state.
		mInnerListener.onStateChange(mState, state);
		mState = state;
	}

	/**
	 * 蓝牙事件发送到状态机消息队列统一处理
	 * 
	 * @param event 需要处理的事件
	 */
	private void sendEvent(ConnEvent event) {

		// Posts to the back of the handler's queue, so events from any thread are handled one at a
		// time in the order posted.
		Message msg = Message.obtain(mInnerHandler, event.getValue());
		msg.sendToTarget();
	}

	/**
	 * 蓝牙事件发送到状态机消息队列统一处理
	 * 
	 * @param event 需要处理的事件
	 * @param obj 底层携带的对象
	 */
	private void sendEvent(ConnEvent event, Object obj) {
		Message msg = Message.obtain(mInnerHandler, event.getValue(), obj);
		msg.sendToTarget();
	}

	/**
	 * 判断蓝牙连接情况
	 * 
	 * @param obj
	 * @param checkFlag
	 */
	private void checkFlagSendConnEvent(Object obj, int checkFlag) {

		// checkFlag is only logged here; each profile that reports connected posts its own
		// EVENT_CONNTED, so one device can produce two of these events.
		AILog.d(TAG, "connected received, checkFlag:" + checkFlag);

		AILog.i(TAG, "checkFlagSendEvent connectedEvent send success, flag:"
				+ checkFlag);
		sendEvent(ConnEvent.EVENT_CONNTED, obj);
	}

	private void checkFlagSendDisConnEvent(ConnEvent event, Object obj,
			int checkFlag) {

		AILog.d(TAG, event + " received, checkFlag:" + checkFlag);

		// The event is posted only once the checker reports FLAG_PROFILE_ALL, and the checker is
		// then cleared; for example a headset report sets 1, and an A2DP report later adds 2.
		mDisConnChecker.setFlag(checkFlag);
		if (mDisConnChecker.checkFlag(FLAG_PROFILE_ALL)) {
			AILog.i(TAG, "checkFlagSendEvent" + event
					+ " send success, flag:" + checkFlag);
			sendEvent(event, obj);
			mDisConnChecker.clearFlag();
		}
	}

	/**
	 * Returns false when either argument is null, so a null mCurProcDev never equals an incoming
	 * device.
	 */
	private boolean devEqual(BluetoothDevice dev1, BluetoothDevice dev2) {

		boolean ret = true;

		if (dev1 != null && dev2 != null) {
			ret = dev1.equals(dev2);
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Requires mCurProcDev to be non-null; devices are compared by address, so every bonded entry
	 * for the current device is dropped.
	 */
	private Set<BluetoothDevice> getNewSet(Set<BluetoothDevice> oldSet) {

		Set<BluetoothDevice> newSet = new HashSet<BluetoothDevice>();
		Iterator<BluetoothDevice> iterator = oldSet.iterator();

		while (iterator.hasNext()) {
			BluetoothDevice dev = (BluetoothDevice) iterator.next();
			if (!dev.getAddress().equals(mCurProcDev.getAddress())) {
				newSet.add(dev);
			}
		}

		return newSet;
	}

	/**
	 * 当前正在处理的设备
	 * 
	 * @param dev
	 */
	private void assignCurDev(BluetoothDevice dev) {

		mCurProcDev = dev;
	}

	/**
	 * 判断当前是否有设备已经连接
	 */
	private void assignConntedDev() {

		// Asks the headset proxy which devices are connected; with no proxy mCurProcDev is left as
		// it was.
		if (mHeadset == null) {
			AILog.e(TAG, "headset is null");
			return;
		}

		List<BluetoothDevice> curDevList = mHeadset.getConnectedDevices();
		if (curDevList == null || curDevList.size() == 0) {
			assignCurDev(null);
			AILog.i(TAG, "there is no connected device");
		} else if (curDevList.size() == 1) {
			assignCurDev((BluetoothDevice) curDevList.get(0));
			AILog.i(TAG, "got one connected device:" + mCurProcDev);
		} else {
			// more than one device connected
			AILog.e(TAG, "there are more than one connected device");
		}
	}

	/**
	 * 连接器进入后在完成一些必要的初始化工作
	 */
	private void connectorEnter() {

		// The connected device, if any, is reported as connected and then left out of the bonded
		// set passed to onDevBonded, so the client does not list it twice.
		assignConntedDev();
		Set<BluetoothDevice> bondedDev = mBluetoothAdapter.getBondedDevices();

		if (mCurProcDev != null) {
			mInnerListener.onGetEvent(mCurProcDev, ConnEvent.EVENT_CONNTED);
			bondedDev = getNewSet(bondedDev);
		}

		mInnerListener.onDevBonded(bondedDev);
	}

	/**
	 * Only informs the client; it does not change state or the current device.
	 */
	private void connectionChange(BluetoothDevice dev, ConnEvent event) {
		mInnerListener.onGetEvent(dev, event);
	}

	/**
	 * An unbonded device goes to STATE_BONDING with a bond timeout and no connect attempt yet; a
	 * bonded or bonding device goes straight to STATE_CONNTING and the retry timer.
	 */
	private void tryConnDev(BluetoothDevice dev) {

		int conDevState = dev.getBondState();
		if (BluetoothDevice.BOND_NONE == conDevState) {

			transferState(ConnState.STATE_BONDING);
			bond(dev);
			((AITimer) AITimer.getInstance()).startTimer(new BondTimerTask(),
					BondTimerTask.class.getName(), BT_BOND_TIMEOUT_MS);
		} else if (BluetoothDevice.BOND_BONDED == conDevState) {
			transferState(ConnState.STATE_CONNTING);
			mConnRetryTimer.startRetry(dev);
		} else {

			transferState(ConnState.STATE_CONNTING);
			mConnRetryTimer.startRetry(dev);
		}
	}

	/**
	 * Runs on the thread the broadcast is delivered on, so apart from the wired-headset report it
	 * only posts events for the handler.
	 */
	private BroadcastReceiver createReceiver() {

		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					mDiscoveryFlag = true;
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					// stopDiscovery clears the flag before cancelling, so a finish broadcast
					// caused by that cancel is not posted as EVENT_DISCOVER_FINISH.
					if (mDiscoveryFlag) {
						mDiscoveryFlag = false;
						sendEvent(ConnEvent.EVENT_DISCOVER_FINISH);
					}
				}else if(TextUtils.equals(action,Intent.ACTION_HEADSET_PLUG)){
                    int state = intent.getIntExtra("state",0);
                    String name = "线控耳机";
                    int microPhone = intent.getIntExtra("microphone",0);
				    AILog.d(TAG,"Plug state:"+state+" , name:"+name+" , microphone:"+microPhone);
					// Passes 0 as the state only when the plug is in (state 1) and reports a
					// microphone (1); every other combination, including unplug, passes 1.
					if(microPhone==1 && state==1){
						mInnerListener.onWiredDevFound(name, 0);
					}else{
						mInnerListener.onWiredDevFound(name, 1);
					}
				}else {

					BluetoothDevice dev = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Device broadcasts with no device extra, or whose device fails filterMatche,
					// are dropped before any event is posted.
					AILog.d(TAG, "onReceive action:" + action + ", dev:" + dev);

					/* 这里可以直接过滤一下非耳机设备 */
					if (dev != null && filterMatche(dev) == true) {
						if (BluetoothDevice.ACTION_FOUND.equals(action)) {
							sendEvent(ConnEvent.EVENT_FOUND, dev);
						} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
								.equals(action)) {
							
							// Only the bonded outcome produces an event; failed or in-progress
							// bonding is left to the bond timeout.
							int connectState = dev.getBondState();
							AILog.d(TAG, "connectState:" + connectState);
							
							switch (connectState) {
							case BluetoothDevice.BOND_BONDED:
								sendEvent(ConnEvent.EVENT_BONDED, dev);
								break;

							case BluetoothDevice.BOND_NONE:
								break;

							case BluetoothDevice.BOND_BONDING:
								break;

							default:
								break;
							}
						} else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
								.equals(action)) {

							// A missing state extra is read as disconnected, and intermediate
							// states such as connecting are ignored.
							int state = intent.getIntExtra(
									BluetoothProfile.EXTRA_STATE,
									BluetoothProfile.STATE_DISCONNECTED);

							if (state == BluetoothProfile.STATE_CONNECTED) {
								checkFlagSendConnEvent(dev, FLAG_PROFILE_HEADSET);
							} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
								checkFlagSendDisConnEvent(
										ConnEvent.EVENT_DISCONNTED, dev,
										FLAG_PROFILE_HEADSET);
							}
						} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
								.equals(action)) {
							int state = intent.getIntExtra(
									BluetoothProfile.EXTRA_STATE,
									BluetoothProfile.STATE_DISCONNECTED);
							if (state == BluetoothProfile.STATE_CONNECTED) {
								checkFlagSendConnEvent(dev, FLAG_PROFILE_A2DP);
							} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
								checkFlagSendDisConnEvent(
										ConnEvent.EVENT_DISCONNTED, dev,
										FLAG_PROFILE_A2DP);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Events are handled one at a time on the given Looper; a stale event for the current state is
	 * logged by invalidEvent and otherwise ignored.
	 */
	private Handler createInnerHandler(Looper looper) {

		Handler handler = new Handler(looper) {

			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				ConnEvent event = ConnEvent.getEventByValue(msg.what);

				// An unknown message code is printed and dropped rather than handled.
				if (event == null) {
					try {
						throw new Exception("ERROR:HeadsetConnector ConnEvent is NULL, msg.what:"+ msg.what);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}

				AILog.d(TAG, "->Event: " + event.name() + ", state:" + mState);

				switch (event) {

				case EVENT_MOD_ENTER:

					// From idle the adapter is enabled and both profile proxies are requested; the
					// 3 s service timer covers the case where the headset proxy never arrives.
					if (mState == ConnState.STATE_IDLE) {

						mOutListener = (HeadsetListener) msg.obj;

						mBluetoothAdapter.enable();
						bindHeadsetProxy();

						((AITimer) AITimer.getInstance()).startTimer(new SrvTimerTask(),
								SrvTimerTask.class.getName(),
								BT_SRV_TIMEOUT_MS);

						// The machine then waits for EVENT_SRV_ON before reporting devices or
						// scanning.
						transferState(ConnState.STATE_WAIT_RES);

					} else if (mState == ConnState.STATE_RES_READY) {

						mOutListener = (HeadsetListener) msg.obj;
						connectorEnter();
						transferState(ConnState.STATE_DISCOVERY);
					} else {
						invalidEvent(event);
					}

					break;

				case EVENT_SRV_ON:
					// 先发布EVENT_SRV_ON消息
					mInnerListener.onGetEvent(null, event);

					((AITimer) AITimer.getInstance()).cancelTimer(
							SrvTimerTask.class.getName());
					// A proxy that arrives while idle is remembered as STATE_RES_READY, so a later
					// EVENT_MOD_ENTER can skip the wait and start at once.
					if (mState == ConnState.STATE_IDLE) {
						transferState(ConnState.STATE_RES_READY);
					} else if (mState == ConnState.STATE_WAIT_RES) {
						connectorEnter();
						transferState(ConnState.STATE_DISCOVERY);
					}

					break;

				case EVENT_FOUND:

					// Found devices are only reported; the client must call connect to pick one.
					BluetoothDevice foundDev = (BluetoothDevice) msg.obj;
					int foundDevState = foundDev.getBondState();
					mInnerListener.onDevFound(foundDev);

					AILog.d(TAG, "dev:" + foundDev.getName() + ", state:"
							+ foundDevState);
					break;

				case EVENT_BOND_TIMEOUT:

					// A bond that times out drops the device and returns to scanning.
					if (mState == ConnState.STATE_BONDING) {
						transferState(ConnState.STATE_DISCOVERY);
						assignCurDev(null);
					} else {
						invalidEvent(event);
					}
					break;

				case EVENT_BONDED:

					BluetoothDevice bondDev = (BluetoothDevice) msg.obj;

					AILog.d(TAG,
							"get bonded event, the dev:" + bondDev.getName());

					// Bond results for any device other than the current one are ignored.
					if (devEqual((BluetoothDevice) mCurProcDev, bondDev) == false) {
						AILog.e(TAG, "bonded dev:" + bondDev.getName()
								+ " not equal current dev:" + mCurProcDev);
						return;
					}

					// From scanning or bonding a successful bond starts the connect retries and
					// cancels the bond timeout.
					if (mState == ConnState.STATE_DISCOVERY
							|| mState == ConnState.STATE_BONDING) {

						transferState(ConnState.STATE_CONNTING);

						((AITimer) AITimer.getInstance()).cancelTimer(
								BondTimerTask.class.getName());
						mConnRetryTimer.startRetry(bondDev);
					} else if (mState == ConnState.STATE_CONNTING) {

						// A connect report can arrive before the bond report, so in STATE_CONNTING
						// the bond completes the connection.
						AILog.e(TAG, "bonded event is later than connected");
						transferState(ConnState.STATE_CONNTED);
						((AITimer) AITimer.getInstance()).cancelTimer(
								BondTimerTask.class.getName());
					} else {
						invalidEvent(event);
					}
					break;

				case EVENT_CONNT:

					BluetoothDevice toConnDev = (BluetoothDevice) msg.obj;

					// In discovery with no current device the chosen device is bonded or
					// connected; if it is already the current device the machine counts it as
					// connected.
					if (mState == ConnState.STATE_DISCOVERY) {
						if (mCurProcDev == null) {
							AILog.d(TAG, "mCurProcDev in null");
							assignCurDev(toConnDev);
							tryConnDev(toConnDev);
						} else if (devEqual(mCurProcDev, toConnDev) == true) {
							AILog.d(TAG, "conn dev is the same");
							transferState(ConnState.STATE_CONNTED);
						} else {
							// A different device needs the old one disconnected first;
							// disconnectDev must still see the old mCurProcDev, so the new device
							// is assigned only afterwards, and EVENT_DISCONNTED in STATE_RECONN
							// then connects it.
							AILog.d(TAG, "disconnect dev");
							transferState(ConnState.STATE_RECONN);
							disconnectDev(mHeadset, mCurProcDev);
							assignCurDev(toConnDev);
						}
					} else if (mState == ConnState.STATE_CONNTED) {
						transferState(ConnState.STATE_RECONN);
						disconnectDev(mHeadset, mCurProcDev);
						assignCurDev(toConnDev);
					} else {
						invalidEvent(event);
					}

					break;

				case EVENT_DISCONNT:

					// The machine goes idle before disconnecting, so the resulting
					// EVENT_DISCONNTED lands in the idle branch instead of starting a reconnect.
					transferState(ConnState.STATE_IDLE);
					mConnRetryTimer.stopRetry();

					/*
					 * 如果收到客户端的disconnect事件，不管当前处于哪个状态 先将状态机切换到idle状态
					 * 再断开当前设备
					 */
					disconnectDev(mHeadset, mCurProcDev);

					break;

				case EVENT_CONNTED:

					BluetoothDevice conntedDev = (BluetoothDevice) msg.obj;
					// A connect report for a device other than the current one is passed to the
					// client and that device becomes the current one, with the state left as it
					// is.
					if (devEqual(conntedDev, mCurProcDev) == false) {
						AILog.i(TAG, "other headset connected ~~~");
						connectionChange(conntedDev, ConnEvent.EVENT_CONNTED);
						assignCurDev(conntedDev);
					} else if (mState == ConnState.STATE_CONNTING) {
						// The expected device connected, so connect retries stop.
						transferState(ConnState.STATE_CONNTED);
						mConnRetryTimer.stopRetry();
					} else if (mState == ConnState.STATE_BONDING) {

						// A connect report while still bonding moves straight to connecting; the
						// bond timer keeps running until EVENT_BONDED cancels it.
						transferState(ConnState.STATE_CONNTING);
						AILog.e(TAG, "bond process is slow");
					} else {
						invalidEvent(event);
					}
					break;

				case EVENT_DISCONNTED:

					BluetoothDevice disConnDev = (BluetoothDevice) msg.obj;

					// Losing the connected device restarts the retry sequence for the same device
					// through tryConnDev.
					if (mState == ConnState.STATE_CONNTED) {
						AILog.i(TAG, ", disconnected dev:" + disConnDev
								+ "try to conn dev:" + mCurProcDev);
						transferState(ConnState.STATE_CONNTING);

						mConnRetryTimer.stopRetry();
						tryConnDev(mCurProcDev);
					} else if (mState == ConnState.STATE_RECONN) {
						AILog.i(TAG, "disconnected dev:" + disConnDev
								+ "reconnt to dev:" + mCurProcDev);
						// In STATE_RECONN mCurProcDev already holds the newly chosen device, so
						// this connects the replacement.
						tryConnDev(mCurProcDev);
					} else if (mState == ConnState.STATE_IDLE) {
						// 断开连接后重新打开蓝牙
						mBluetoothAdapter.enable();
					} else {
						// In any other state a known current device is reported as disconnected
						// and forgotten.
						if (mCurProcDev != null) {
							AILog.i(TAG, "disconnected dev:" + disConnDev);
							connectionChange(disConnDev,
									ConnEvent.EVENT_DISCONNTED);
							assignCurDev(null);
						} else {
							invalidEvent(event);
						}
					}
					break;

				case EVENT_CONNT_TIMEOUT:

					// After the full retry window without a connection the device is dropped and
					// scanning resumes.
					if (mState == ConnState.STATE_CONNTING) {
						transferState(ConnState.STATE_DISCOVERY);
						assignCurDev(null);
					} else {
						invalidEvent(event);
					}

					break;

				case EVENT_DISCOVER_FINISH:

					// Re-entering STATE_DISCOVERY starts another scan round, so scanning repeats
					// while the machine waits for connect.
					if (mState == ConnState.STATE_DISCOVERY) {
						AILog.i(TAG, "discovery finished, not found valid dev");
						transferState(ConnState.STATE_DISCOVERY);
					} else {
						invalidEvent(event);
					}

					break;

				case EVENT_DISCOVER_TIMEOUT:

					if (mState == ConnState.STATE_DISCOVERY) {
						AILog.w(TAG,
								"discovery timeout, not get finish event");
						transferState(ConnState.STATE_DISCOVERY);
					} else {
						invalidEvent(event);
					}

					break;

				case EVENT_SRV_TIMEOUT:

					// The three cases run in order: a service timeout reports onError(0), then
					// onGetEvent with this event, then the shared teardown below.
					mInnerListener.onError(0);
					// 这里故意不加break
				case EVENT_SRV_OFF:
					// A lost headset service is reported with a null device, then falls through
					// into the teardown.
					mInnerListener.onGetEvent(null, event);
					// 这里故意不加break
				case EVENT_MOD_EXIT:

					// Teardown applies to any state but idle: the scan stops through
					// transferState, then the listener, the service and bond timers and connect
					// retries are cleared.
					if (mState != ConnState.STATE_IDLE) {
						transferState(ConnState.STATE_IDLE);
						// The listener is cleared after transferState so the client still receives
						// the move to STATE_IDLE.
						mOutListener = null;
						((AITimer) AITimer.getInstance()).cancelTimer(
								SrvTimerTask.class.getName());
						((AITimer) AITimer.getInstance()).cancelTimer(
								BondTimerTask.class.getName());
						mConnRetryTimer.stopRetry();
					} else {
						invalidEvent(event);
					}

					break;

				default:
					break;
				}
			}
		};

		return handler;
	}

	/**
	 * 判断耳机类型是否匹配当前蓝牙连接的耳机
	 * 
	 * @param in device class
	 * @param in profile index
	 * @return true if class matched
	 */
	private boolean doesClassMatch(BluetoothClass device, int profile) {
		// Only major AUDIO_VIDEO devices can match; within it a device with the RENDER service
		// matches either profile before the device class is checked.
		boolean result = false;

		if (device.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {// 根据蓝牙设备类判断

			if (profile == PROFILE_A2DP) {

				if (device.hasService(BluetoothClass.Service.RENDER)) {
					result = true;
				} else {

					switch (device.getDeviceClass()) {
					case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
					case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
					case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
					case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
						result = true;
						break;
					}
				}
			} else if (profile == PROFILE_HEADSET) {
				// For the headset profile only wearable headsets and car audio match by class.
				if (device.hasService(BluetoothClass.Service.RENDER)) {
					result = true;
				} else {

					switch (device.getDeviceClass()) {
					case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
					case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
						result = true;
						break;
					}
				}
			}

		}

		return result;
	}

	private boolean containsAllUuids(ParcelUuid[] uuids, ParcelUuid[] filUids) {
		// Checks that every UUID in filUids appears in uuids; order and extra entries in uuids do
		// not matter.
		boolean ret = true;

		// Both null counts as a match, and null uuids still matches an empty filter.
		if (uuids == null && filUids == null) {
			return true;
		}

		if (uuids == null) {
			if (filUids.length != 0) {
				ret = false;
			}
		} else {

			if (filUids == null) {
				ret = true;
			} else {
				// A set gives constant-time lookups; for example a device with only the first of
				// the two filter UUIDs fails on the second.
				HashSet<ParcelUuid> uuidSet = new HashSet<ParcelUuid>(
						Arrays.asList(uuids));

				for (ParcelUuid uuid : filUids) {
					if (uuidSet.contains(uuid) == false) {
						ret = false;
						break;
					}
				}
			}

		}

		return ret;
	}

	private boolean filterMatche(BluetoothDevice dev) {

		// UUIDs, when the device reports any, decide alone; only a device with no UUIDs falls back
		// to the Bluetooth class.
		boolean ret = false;

		/*
		 * 有uuid时通过匹配uuid过滤，否则通过bluetoothclass完成过滤
		 */
		ParcelUuid[] uuids = dev.getUuids();
		BluetoothClass btClass = dev.getBluetoothClass();

		if (uuids != null) {
			if (containsAllUuids(uuids, HeadsetProfileUUIDS)) {
				ret = true;
			}
		} else {
			if (btClass != null && doesClassMatch(btClass, PROFILE_HEADSET)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * dev must be non-null because its class is used for the method lookup.
	 */
	private void connectDev(BluetoothHeadset service, BluetoothDevice dev) {

		if (service == null) {
			AILog.e(TAG, "BluetoothHeadset is null");
			return;
		}

		try {

			// connect is looked up by name on the proxy classes through reflection; a missing
			// method ends the attempt after printing the stack trace.
			Method m = service.getClass().getMethod("connect",
					new Class[] { dev.getClass() });
			Method a2dpMethod = mA2dp == null ? null : mA2dp.getClass().getMethod("connect",
					new Class[] { dev.getClass() });
			// The headset connect runs first and the A2DP connect only if the first call did not
			// throw; A2DP is skipped while its proxy is still null.
			try {

				m.invoke(service, dev);
				if (a2dpMethod != null) {
					a2dpMethod.invoke(mA2dp, dev);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void disconnectDev(BluetoothHeadset service, BluetoothDevice dev) {

		// Does nothing when there is no headset proxy or no current device, as when EVENT_DISCONNT
		// arrives before a device is chosen.
		if (service == null || dev == null) {
			AILog.e(TAG, "headset:" + service + ",device:" + dev);
			return;
		}

		try {

			Method m = service.getClass().getMethod("disconnect",
					new Class[] { dev.getClass() });
			Method a2dpMethod = mA2dp == null ? null : mA2dp.getClass().getMethod("disconnect",
					new Class[] { dev.getClass() });
			try {

				m.invoke(service, dev);
				if (a2dpMethod != null) {
					a2dpMethod.invoke(mA2dp, dev);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始配对
	 */
	private void bond(BluetoothDevice dev) {

		// createBond is called through reflection and any failure is only printed, so a failed
		// start is caught only by the bond timeout.
		try {

			Method m = BluetoothDevice.class.getMethod("createBond");
			m.invoke(dev);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindHeadsetProxy() {

		// Any earlier proxies are closed before new ones are requested.
		mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
				mHeadset);
		mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);

		// Both proxies are requested, but only the headset proxy posts EVENT_SRV_ON, so the
		// machine can proceed before the A2DP proxy is set.
		mBluetoothAdapter.getProfileProxy(mContext,
				new HeadsetServiceListener(), BluetoothProfile.HEADSET);
		mBluetoothAdapter.getProfileProxy(mContext,
				new HeadsetServiceListener(), BluetoothProfile.A2DP);
	}

	private final class HeadsetServiceListener implements
			BluetoothProfile.ServiceListener {

		/**
		 * Stores the proxy for its profile; only the headset profile moves the state machine
		 * forward.
		 */
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			AILog.d(TAG, "bluetooth service on, profile:" + profile);
			if (profile == BluetoothProfile.HEADSET) {
				mHeadset = (BluetoothHeadset) proxy;
				sendEvent(ConnEvent.EVENT_SRV_ON);
			} else if (profile == BluetoothProfile.A2DP) {
				mA2dp = (BluetoothA2dp) proxy;
			}
		}

		/**
		 * Losing the A2DP service is only logged; losing the headset service posts EVENT_SRV_OFF,
		 * which tears the session down.
		 */
		public void onServiceDisconnected(int profile) {
			AILog.d(TAG, "bluetooth service off, profile:" + profile);
			if (profile == BluetoothProfile.HEADSET) {
				sendEvent(ConnEvent.EVENT_SRV_OFF);
			}
		}
	}

	private void startDiscovery() {

		// The flag is set by the DISCOVERY_STARTED broadcast, not here, so this skips starting
		// while the system reports a scan in progress.
		if (mDiscoveryFlag == false) {

			AILog.i(TAG, "discovery started");
			mBluetoothAdapter.startDiscovery();
			((AITimer) AITimer.getInstance()).startTimer(new DiscoverTimerTask(),
					DISCOVER_TIMERTASK, BT_DISCOV_TIMEOUT_MS);
		}

	}

	private void stopDiscovery() {

		// Does nothing unless a scan started broadcast was seen; otherwise it clears the flag
		// first, then cancels the scan and its timeout.
		if (mDiscoveryFlag == true) {
			AILog.i(TAG, "discovery canceled");
			mDiscoveryFlag = false;
			mBluetoothAdapter.cancelDiscovery();
			((AITimer) AITimer.getInstance()).cancelTimer(DISCOVER_TIMERTASK);
		}
	}

	private void init() {

		// Registers for discovery, bond, both profile connection states and wired headset plug
		// broadcasts.
		if (mInitedFlag == false) {

			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			mContext.registerReceiver(mDiscoverReceiver, filter);

			mInitedFlag = true;
		}

	}

	private void clean() {

		// Unregisters only if init registered, so repeated stops are harmless.
		if (mInitedFlag == true) {

			mContext.unregisterReceiver(mDiscoverReceiver);
			mInitedFlag = false;
		}
	}

	/*****************************************************
	 * 提供给客户端的接口
	 ******************************************************/

	public void connect(BluetoothDevice dev) {

		// All public calls only post events; their effect depends on the state when the handler
		// reaches them.
		if (mBluetoothAdapter != null) {
			sendEvent(ConnEvent.EVENT_CONNT, dev);
		}

	}

	public void startConnector(HeadsetListener listener) {

		if (mBluetoothAdapter != null) {
			// The receiver is registered before EVENT_MOD_ENTER is posted, so broadcasts from the
			// scan that entry starts are not missed.
			init();
			sendEvent(ConnEvent.EVENT_MOD_ENTER, listener);
		}
	}

	public void stopConnector() {

		if (mBluetoothAdapter != null) {
			// The receiver is unregistered at once while EVENT_MOD_EXIT is handled later on the
			// handler thread.
			clean();
			sendEvent(ConnEvent.EVENT_MOD_EXIT);
		}
	}

	public void disconnect() {
		if (mBluetoothAdapter != null) {
			sendEvent(ConnEvent.EVENT_DISCONNT);
		}
	}

	public void destroy() {

		// The singleton is cleared first, then the session is stopped and both proxies are closed
		// and dropped.
		mInstance = null;

		if (mBluetoothAdapter != null) {
			stopConnector();
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
					mHeadset);

			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
					mA2dp);

			mHeadset = null;
			mA2dp = null;
		}
	}

	/*****************************************************
	 * 对外提供获取唯一的实例对象接口
	 ******************************************************/
	public static HeadsetConnector getInstance(Context context, Looper looper) {
		// Only the first call's context and looper are used; later calls return the same object
		// until destroy.
		if (mInstance == null) {
			mInstance = new HeadsetConnector(context, looper);
		}

		return mInstance;
	}


}
