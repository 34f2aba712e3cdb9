/*
 * Shows the headsets a HeadsetConnector reports and connects the one the user taps, then closes
 * the screen once a Bluetooth connection succeeds. onResume starts the connector with MyListener,
 * and its callbacks feed devFound, devBonded, wiredDevFound, otherDevStateChangeUI and
 * onStateChange. Those keep two lists in step: mDevices holds the BluetoothDevice objects, and
 * mDeviceInfos holds the display rows that DeviceAdapter renders. mProcDev marks the device being
 * connected; while it is set, clicks do nothing and newly listed rows are disabled. Screen updates
 * are posted to mHandler or run through runOnUiThread.
 */
package com.syrerel.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.auidoChan.HeadsetConnector;
import com.syrerel.auidoChan.HeadsetConnector.ConnEvent;
import com.syrerel.auidoChan.HeadsetConnector.ConnState;
import com.syrerel.auidoChan.HeadsetDataProvider;
import com.syrerel.auidoChan.HeadsetListener;
import com.syrerel.auidoChan.HeadsetVoiceCmdBean;
import com.syrerel.bean.DeviceInfo;
import com.syrerel.bean.DeviceInfo.DevState;
import com.syrerel.common.util.AILog;
import com.syrerel.help.HelpActivity;
import com.syrerel.ui.view.BTDevListView;
import com.syrerel.ui.view.MediaPlayerButton;
import com.syrerel.util.EnhanStatsEventUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HeadsetDiscoveryActivity extends BaseActivity{
	private static final String TAG = "HeadsetDiscoveryActivity";
	/**
	 * Boolean intent extra; when true, the skip button is shown and simply finishes the activity.
	 */
	public static final String INTENT_EXTRA_HEADSET_GUIDE_STEP = "headset_guide_step";
	/**
	 * Milliseconds between reaching DEV_CONNECTED and calling onConntedAndReturn in
	 * conntedAndExitActivity.
	 */
	private static final int BACK_TO_MAINUI_DELAY = 1200;
	
	/**
	 * Display rows in on-screen order, each keyed by getKey: a Bluetooth address, or the name of a
	 * wired device.
	 */
	private List<DeviceInfo> mDeviceInfos = new ArrayList<DeviceInfo>();
	/**
	 * BluetoothDevice objects, only ever appended; findDevObj uses them to map a tapped row's key
	 * back to a device for connect().
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private DeviceAdapter mAdapter;
	private BTDevListView mDevlist;
	private TextView connTipTitle;
	private ImageView discoverImg;
	
	private Display mDisplay;
	private TextView connStateTitle;
	private ImageView btStateImg;
	private ImageView errTipImg;
	private ImageView helpTipImg;
	private TextView helpTipTxt;
	
	private String wiredDev;
	
	/**
	 * Created when the activity is constructed, so posted adapter refreshes and spinner changes
	 * run on the UI thread's queue.
	 */
	private Handler mHandler = new Handler();
	public MyListener listener = new MyListener();
	
	/**
	 * Device currently being connected. In the shown code it is reset to null only by
	 * DEV_CONNECT_FAILED in connListItemStateChange.
	 */
	private BluetoothDevice mProcDev;
	HeadsetConnector mConnector;
	
	private View mSkipView;
	private HeadsetDataProvider mDataProvider;
	private MediaPlayerButton mMediaPlayerView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dev_discovery);
		mDisplay = getWindowManager().getDefaultDisplay(); 
		
		mDevlist = (BTDevListView) findViewById(R.id.devices_list);
		mDevlist.setOnItemClickListener(new ListClickListener());
		
		discoverImg = (ImageView) findViewById(R.id.discoverImg);
		connStateTitle = (TextView) findViewById(R.id.connStateTitle);
		btStateImg = (ImageView) findViewById(R.id.btStateImg);
		connTipTitle = (TextView) findViewById(R.id.connTipTitle);
		errTipImg = (ImageView) findViewById(R.id.errImg);
		
		helpTipTxt = (TextView) findViewById(R.id.helpTipTxt);
		// Help text takes 80% of the display width, e.g. 1080 px gives 864 px.
		helpTipTxt.getLayoutParams().width = (int) (mDisplay.getWidth()*0.8);
		helpTipTxt.setText(Html.fromHtml(getString(R.string.headsetpair_failed_tips)));
		helpTipImg = (ImageView) findViewById(R.id.helpTipImg);
		mSkipView = findViewById(R.id.skipButton);
		
		mAdapter = new DeviceAdapter(this);
		mDevlist.setAdapter(mAdapter);
		mMediaPlayerView = (MediaPlayerButton) findViewById(R.id.mediaPlayerView);
		
        boolean skipButtonVisible = 
                this.getIntent().getBooleanExtra(INTENT_EXTRA_HEADSET_GUIDE_STEP, false);
        if (skipButtonVisible) {
            mSkipView.setVisibility(View.VISIBLE);
            mSkipView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    HeadsetDiscoveryActivity.this.finish();
                }
            });
        }
        boolean audioTipEnabled = 
        		this.getIntent().getBooleanExtra("extra_audio_tip_enabled", false);
        // The audio effect is played one second after creation, and only when the caller sets this
        // extra.
        if (audioTipEnabled) {
			new Handler().postDelayed(new Runnable() {
				
				public void run() {
					mMediaPlayerView.playAudioEffect();
				}
			}, 1000L);
        }
		
		// The error icon shows or hides the help text and its image together.
		errTipImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (helpTipTxt.getVisibility() == View.VISIBLE) {
					helpTipTxt.setVisibility(View.INVISIBLE);
					helpTipImg.setVisibility(View.INVISIBLE);
				} else {
					helpTipTxt.setVisibility(View.VISIBLE);
					helpTipImg.setVisibility(View.VISIBLE);
				}
			}
		});
		MyApplication app = (MyApplication) getApplication();
		mDataProvider = HeadsetDataProvider.getInstance(app);
		mConnector = app.getHeadsetConnector();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The connector is stopped first, so it restarts with this listener even if it was still
		// running.
		mConnector.stopConnector();
		mConnector.startConnector(listener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mConnector.stopConnector();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mMediaPlayerView.stopAudioEffect();
		// Leaving the screen ends it; finish() still reports RESULT_OK.
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void finish() {
		// Every exit path reports RESULT_OK, including skip, a wired choice and finishing in
		// onStop.
		setResult(RESULT_OK);
		super.finish();
	}
	
	private void onConntedAndReturn() {
	 	EnhanStatsEventUtils.pageBehavor(getApplicationContext(), getClass().getSimpleName(), "bt_connted", null);
		finish();
	}
	
	/**
	 * Moves the element at currPos to newPos and shifts the elements in between one place toward
	 * currPos. Example: [A,B,C,D] with currPos 0 and newPos 2 copies B to index 0 and C to index
	 * 1, then puts A at index 2, giving [B,C,A,D]. It returns untouched when the element is null,
	 * the positions are equal or newPos is negative.
	 */
	private void reRange(List<Object> list, int currPos, int newPos) {
		Object currObj = list.get(currPos);
		if (currObj == null || newPos == currPos || newPos < 0 || newPos > list.size()) {
			return;
		}
		int step = currPos > newPos ? -1 : 1;
		int i;
		for (i = currPos; i != newPos; i += step) {
			list.set(i, list.get(i+step));
		}
		list.set(i, currObj);
	}
	
	private void assignCurrDev(BluetoothDevice dev) {
		mProcDev = dev;
		AILog.d(TAG, "assign currentDev:"+((dev != null)?dev.getName():null));
	}
	
	/**
	 * Routes connector callbacks into the list and status-view helpers below.
	 */
	private class MyListener implements HeadsetListener {

		@Override
		public void onDevFound(BluetoothDevice dev) {		
			devFound(dev);
			stopUIRotate();
		}

		@Override
		public void onWiredDevFound(String devName, int action) {
			wiredDevFound(devName, action);
		}
		
		@Override
		public void onDevBonded(Set<BluetoothDevice> devs) {
			devBonded(devs);
		}

		/**
		 * A null device means a Bluetooth service event, which only changes the on/off header.
		 * Otherwise a single device's row is updated.
		 */
		@Override
		public void onGetEvent(BluetoothDevice dev, ConnEvent evt) {
			if (dev != null) {
				stopUIRotate();
				otherDevStateChangeUI(dev, evt);
			} else {
				btUIChange(evt);
			}
		}

		/**
		 * The same toast and help screen are shown for every errId; scroll_to_end asks
		 * HelpActivity to open at its end.
		 */
		@Override
		public void onError(int errId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(HeadsetDiscoveryActivity.this, "您没有允许开启蓝牙权限", Toast.LENGTH_LONG);
					toast.show();
					Intent intent = new Intent(HeadsetDiscoveryActivity.this, HelpActivity.class);
					intent.putExtra("scroll_to_end", true);
					startActivity(intent);
				}
			});
		}

		/**
		 * The order is spinner first, then the current device's row, the tip title, and finally
		 * the possible delayed exit.
		 */
		@Override
		public void onStateChange(ConnState fromState, ConnState toState) {
			DevState devState = stateTranslate(fromState, toState);
			AILog.d(TAG, "from:"+fromState+", to:"+toState+", devState:"+devState);
			rotateUIChange(devState);
			connListItemStateChange(devState);
			showUIStateChange(devState);
			conntedAndExitActivity(devState);
		}
	}

	/**
	 * Maps a connector transition to a row state. Usually only the target state matters, but for
	 * STATE_DISCOVERY the source state decides. Example: BONDING to DISCOVERY gives
	 * DEV_CONNECT_FAILED, WAIT_RES to DISCOVERY gives DEV_ENABLE, and any other source falls
	 * through as DEV_NULL, which the UI helpers ignore.
	 */
	private DevState stateTranslate(ConnState fromState, ConnState toState) {
		DevState ret = DevState.DEV_NULL;
		switch (toState) {
		case STATE_BONDING:
		case STATE_CONNTING:
			ret = DevState.DEV_CONNECTING;
			break;
		case STATE_CONNTED:
			ret = DevState.DEV_CONNECTED;
			break;
		case STATE_DISCOVERY:
			// back to discovery while bonding/connecting means the attempt failed
			if (fromState == ConnState.STATE_BONDING 
			|| fromState == ConnState.STATE_CONNTING) {
				ret = DevState.DEV_CONNECT_FAILED;
			} else if (fromState == ConnState.STATE_WAIT_RES) {
				ret = DevState.DEV_ENABLE;
			} else if (fromState == ConnState.STATE_RES_READY) {
				ret = DevState.DEV_ENABLE;
			}
			break;
		case STATE_IDLE:
			ret = DevState.DEV_BT_OFF;
			break;
		case STATE_RECONN:
			ret = DevState.DEV_DISABLE;
			break;
		case STATE_RES_READY:
			ret = DevState.DEV_ENABLE;
			break;
		case STATE_WAIT_RES:
			ret = DevState.DEV_ENABLE;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * The row is appended at the end, or kept where it is if the address is already listed. It is
	 * enabled only when no connection is in progress.
	 */
	private void devFound(BluetoothDevice notifyDev) {
		AILog.d(TAG, "found dev:"+notifyDev.getName());
		DeviceInfo devInfo = insertBTDev(notifyDev);
		if (mProcDev == null) {
			devInfo.setState(DevState.DEV_ENABLE);
		} else {
			devInfo.setState(DevState.DEV_DISABLE);
		}
		showDevices();
	}
	
	private void wiredDevFound(String devName, int action) {
		// Action 0 adds a wired row at the top, with devType 1 and the name as its key. Action 1
		// removes that row by name. Any other value only refreshes the list.
		if (action == 0) {
			wiredDev = devName;
			DeviceInfo devInfo = insertDevInfo(devName, devName, 0);
			devInfo.setDevType(1);
		} else if (action == 1){
			wiredDev = null;
			deleteDev(devName);
		}
		showDevices();
	}
	
	private void devBonded(Set<BluetoothDevice> devs) {
		if (devs != null && devs.size() > 0) {
			Iterator<BluetoothDevice> itera = devs.iterator();
			while (itera.hasNext()) {
				BluetoothDevice dev = itera.next();
				
				// Only bonded devices whose address the data provider already knows are listed.
				if(mDataProvider.ifDevExist(dev.getAddress())){
					AILog.e(TAG, "BONDED:dev:"+dev.getName());
					DeviceInfo devInfo = insertBTDev(dev);
					stopUIRotate();
					if (mProcDev == null) {
						devInfo.setState(DevState.DEV_ENABLE);
					} else {
						devInfo.setState(DevState.DEV_DISABLE);
					}
				}
			}
			showDevices();
		}
	}
	
	private void otherDevStateChangeUI(final BluetoothDevice dev,final ConnEvent evt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Inserts the row if it is missing. Events other than connected or disconnected
				// keep the row's current state.
				DeviceInfo devInfo = insertBTDev(dev);
				if (evt.equals(ConnEvent.EVENT_CONNTED)) {
					devInfo.setState(DevState.DEV_CONNECTED);
				} else if (evt.equals(ConnEvent.EVENT_DISCONNTED)) {
					devInfo.setState(DevState.DEV_ENABLE);
				}
				showDevices();
			}
		});
	}
	
	private void connListItemStateChange(DevState state) {
		if (mProcDev != null) {
			AILog.d(TAG, "connStateChanged, dev:"+mProcDev.getName()+", state:"+state);
			// The failed row is looked up, mProcDev is cleared and every row is re-enabled before
			// the failed row gets DEV_CONNECT_FAILED. Reversing the order would overwrite the
			// failure mark with DEV_ENABLE.
			if (state == DevState.DEV_CONNECT_FAILED) {
				DeviceInfo devInfo = insertBTDev(mProcDev);
				assignCurrDev(null);
				onDevItemStateChange();
				devInfo.setState(state);
			} else if(state == DevState.DEV_CONNECTED){
				DeviceInfo devInfo = insertBTDev(mProcDev);
				devInfo.setState(state);
			} else {
				DeviceInfo devInfo = insertBTDev(mProcDev);
				devInfo.setState(state);
			}
			showDevices();
		} else {
			AILog.e(TAG, "connStateChanged, dev is null, state:"+state);
		}
	}
	
	private void rotateUIChange(DevState state) {
		AILog.d(TAG, "state:"+state+", size:"+mDeviceInfos.size());
		// The discovery spinner shows only while the list is empty and the state is DEV_ENABLE.
		// Any row hides it, and other empty-list states leave it as it is.
		if (DevState.DEV_ENABLE == state && mDeviceInfos.size() <= 0) {
			startUIRotate();
		} else if (mDeviceInfos.size() > 0) {
			stopUIRotate();
		}	
	}
	
	private void showUIStateChange(final DevState state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// DEV_DISABLE, DEV_BT_OFF and DEV_NULL leave the tip title unchanged.
				switch (state) {
				case DEV_CONNECTING:
					connTipTitle.setText(getResources().getString(R.string.btdev_tip_connecting));
					break;
				case DEV_CONNECTED:
					connTipTitle.setText(getResources().getString(R.string.btdev_tip_connected));
					break;
				case DEV_CONNECT_FAILED:
					connTipTitle.setText(getResources().getString(R.string.btdev_tip_connectfail));
					break;
				case DEV_ENABLE:
					connTipTitle.setText(getResources().getString(R.string.btdev_tip_select));
					break;
				default:
					break;
				}
			}
		});
	}
	
	private void btUIChange(final ConnEvent evt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (evt) {
				case EVENT_SRV_ON:
					connStateTitle.setText(getResources().getString(R.string.btdev_enable_state));
					btStateImg.setImageDrawable(getResources().getDrawable(R.drawable.lanya));
					break;
				case EVENT_SRV_OFF:
					connStateTitle.setText(getResources().getString(R.string.btdev_disable_state));
					btStateImg.setImageDrawable(getResources().getDrawable(R.drawable.lanya_disable));
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Matches with BluetoothDevice.equals, which compares addresses, and returns -1 when the
	 * device is not listed.
	 */
	private int findDev(BluetoothDevice dev) {
		int ret = -1;
		for (int i = 0; i < mDevices.size(); i++) {
			BluetoothDevice item = mDevices.get(i);
			if (item != null && item.equals(dev)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns null when no device has that address; a null or empty address never matches.
	 */
	private BluetoothDevice findDevObj(String key) {
		BluetoothDevice ret = null;
		for (int i = 0; i < mDevices.size(); i++) {
			BluetoothDevice item = mDevices.get(i);
			String devAddr = item.getAddress();
			if (devAddr != null && devAddr.length() > 0 && devAddr.equals(key)) {
				ret = item;
				break;
			}
		}
		return ret;
	}
	
	private int findDevInfo(String key) {
		int ret = -1;
		for (int i = 0; i < mDeviceInfos.size(); i++) {
			DeviceInfo item = mDeviceInfos.get(i);
			if (item != null && item.getKey().equals(key)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	private DeviceInfo insertDevInfo(String key, String name, int toPos) {
		// An out-of-range toPos, such as the -1 used by insertBTDev, becomes an append.
		if (toPos < 0 || toPos > mDeviceInfos.size()) {
			toPos = mDeviceInfos.size();
		}
		DeviceInfo retInfo = null;
		int pos = findDevInfo(key);
		if (pos < 0) {
			retInfo = new DeviceInfo();
			retInfo.setKey(key);
			retInfo.setDevName(name);
			mDeviceInfos.add(toPos, retInfo);
			AILog.d(TAG, "insert pos:"+toPos+", found pos:"+pos);
		} else {
			// an existing entry only moves when it is asked to go to the top
			retInfo = mDeviceInfos.get(pos);
			// Example: with [W,A,B], inserting key B with toPos 0 gives [B,W,A], while toPos -1
			// removes B and adds it back at index 2, leaving the order unchanged. An existing row
			// keeps its old name.
			mDeviceInfos.remove(pos);
			int i = (toPos == 0)?toPos:pos;
			mDeviceInfos.add(i, retInfo);
		}
		return retInfo;
	}
	
	/**
	 * Removes the first row whose key equals devName and does nothing if none matches.
	 */
	private DeviceInfo deleteDev(String devName) {
		DeviceInfo retInfo = null;
		int pos = findDevInfo(devName);
		if (pos >= 0) {
			mDeviceInfos.remove(pos);
		}
		return retInfo;
	}
	
	private DeviceInfo insertBTDev(BluetoothDevice dev) {
		return insertBTDev(dev, -1);
	}
	
	/**
	 * Registers the device once, then inserts or finds its row by address. The row is named by the
	 * device name, or by the address when the name is null or empty.
	 */
	private DeviceInfo insertBTDev(BluetoothDevice dev, int toPos) {
		int pos = findDev(dev);
		if (pos < 0) {
			mDevices.add(dev);
		}
		
		String devName = dev.getName();
		if (devName == null || devName.length() <= 0) {
			devName = dev.getAddress();
		}
		DeviceInfo devInfo = insertDevInfo(dev.getAddress(), devName, toPos);
		return devInfo;
	}
	
	/**
	 * Posted rather than called directly, so the adapter is notified on the UI thread after the
	 * current list changes.
	 */
	private void showDevices() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void startUIRotate() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				discoverImg.setVisibility(View.VISIBLE);
				startRotate(discoverImg);
			}
		});
	}
	
	private void stopUIRotate(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				discoverImg.setVisibility(View.INVISIBLE);
				stopRotate(discoverImg);
			}
		});
	}
	
	private void startRotate(ImageView img) {
		img.setImageDrawable(getResources().getDrawable(R.drawable.conn_wait1));
		Animation a=AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		img.startAnimation(a);
	}
	
	private void stopRotate(ImageView img) {
		img.clearAnimation();
	}
	
	/**
	 * Gives every row the same state: enabled when nothing is connecting, disabled otherwise.
	 * getView ignores this state for wired rows.
	 */
	private void onDevItemStateChange() {
		DevState state = null;
		if (mProcDev == null) {
			state = DevState.DEV_ENABLE;
	        for (int i = 0; i < mDeviceInfos.size(); i++) {
	            DeviceInfo item = mDeviceInfos.get(i);
	            item.setState(state);
	        }
		} else {
			state = DevState.DEV_DISABLE;
			for (int i = 0; i < mDeviceInfos.size(); i++) {
	            DeviceInfo item = mDeviceInfos.get(i);
	            item.setState(state);
	        }
		}
	}
	/**
	 * On a successful connection, the device's name and address are saved with voice command type
	 * 0, then the screen closes after BACK_TO_MAINUI_DELAY. Exceptions from that delayed close are
	 * caught and printed.
	 */
	private void conntedAndExitActivity(DevState state) {
		if (state == DevState.DEV_CONNECTED) {
			if (mProcDev != null) {
				HeadsetVoiceCmdBean bean = new HeadsetVoiceCmdBean();
				bean.setName(mProcDev.getName());
				bean.setMacAddr(mProcDev.getAddress());
				bean.setVoiceCmdType(0);
				mDataProvider.addVoiceCmdTypeToLocalDB(bean);
			} else {
				AILog.e(TAG,"bt connected backto MainUI, mProcDev is null?");
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						onConntedAndReturn();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, BACK_TO_MAINUI_DELAY);
		}
	}
	
	/**
	 * Reads mDeviceInfos directly, so every change must be followed by showDevices for the list to
	 * update.
	 */
	class DeviceAdapter extends BaseAdapter {
		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mDeviceInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mDeviceInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old images and animation, so each state below sets them
			// again.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.dev_listitem, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView nameText = (TextView) convertView.findViewById(R.id.name_text);
			ImageView devState = (ImageView) convertView.findViewById(R.id.dev_conn_state);
			DeviceInfo info = mDeviceInfos.get(position);
			nameText.setText(info.getDevName());
			
			DevState state = info.getState();
			int devType = info.getDevType();
			// Wired rows are always tappable and show no connection-state icon.
			if (devType == 1) {
				convertView.setEnabled(true);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.wired_icon_normal));
				devState.setImageDrawable(null);
			} else {
				switch (state) {
				
				// Connecting rows spin the state icon. Connected and failed rows clear the
				// animation before showing the result icon.
				case DEV_CONNECTING:
					convertView.setEnabled(false);
					icon.setImageDrawable(getResources().getDrawable(R.drawable.erji_icon_normal));
					startRotate(devState);
					break;
				case DEV_CONNECTED:
					convertView.setEnabled(false);
					icon.setImageDrawable(getResources().getDrawable(R.drawable.erji_icon_normal));
					stopRotate(devState);
					devState.setImageDrawable(getResources().getDrawable(R.drawable.chenggong));
					break;
				case DEV_CONNECT_FAILED:
					convertView.setEnabled(false);
					icon.setImageDrawable(getResources().getDrawable(R.drawable.erji_icon_normal));
					stopRotate(devState);
					devState.setImageDrawable(getResources().getDrawable(R.drawable.shibai));
					break;
				case DEV_ENABLE:
					convertView.setEnabled(true);
					icon.setImageDrawable(getResources().getDrawable(R.drawable.erji_icon_normal));
					devState.setImageDrawable(null);
					break;
				case DEV_DISABLE:
					convertView.setEnabled(false);
					icon.setImageDrawable(getResources().getDrawable(R.drawable.erji_icon_disable));
					devState.setImageDrawable(null);
					break;
				default:
					break;
				}
			}
			return convertView;
		}
	}

	/**
	 * Ignores taps while a connection is in progress. A Bluetooth row becomes mProcDev, disables
	 * every row and asks the connector to connect. A wired row disconnects Bluetooth and closes
	 * the screen.
	 */
	class ListClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mProcDev == null) {
				AILog.d(TAG, "click position:"+position);
				DeviceInfo devInfo = mDeviceInfos.get(position);
				if (devInfo.getDevType() == 0) {
					BluetoothDevice dev = findDevObj(devInfo.getKey());
					// DEV_DISABLE has no case in showUIStateChange, so this call leaves the tip
					// title unchanged.
					showUIStateChange(DevState.DEV_DISABLE);
					assignCurrDev(dev);
					onDevItemStateChange();
					mConnector.connect(dev);
				} else if (devInfo.getDevType() == 1) {
					mConnector.disconnect();
					onConntedAndReturn();
				}
			}
		}
	}
}
