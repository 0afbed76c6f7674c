/*
 * Hosts the app as an ActivityGroup that swaps embedded tab activities into one container. It also
 * keeps static state that those tabs read, including the database helper, the BLE service, the
 * shared StateInfo, saved map positions and settings. onCreate sets mContext first, loads saved
 * map points, opens the database and reads the motor level. It then binds views, schedules the
 * logo to hide, binds BluetoothLeService and registers a receiver for its broadcasts. The receiver
 * turns those broadcasts into the mConnecting flag and counter resets. It also feeds incoming byte
 * chunks through a ReceiveBufferManager into StateInfo one packet at a time. Theme buttons set the
 * background and icon, then load the real-time tab.
 */
package com.galrivo;

import android.app.ActivityGroup;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.common.BluetoothLeService;
import com.common.Constant;
import com.common.DbAdapter;
import com.common.ReceiveBufferManager;
import com.common.Utils;
import com.example.galrivo.R;
import com.model.MyPosition;
import com.model.StateInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends ActivityGroup implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	// Log Tag
	private String TAG = "MainActivity";

	// Status information
	public static StateInfo mStateInfo = new StateInfo();

	// if in connecting state, in other words, has already passed setup
	public static boolean mConnecting = false;
	/**
	 * Set true only by the plane theme; nothing here resets it.
	 */
	public static boolean mNeedShowHeight = false;
	
	// Real time record
	public static DbAdapter mDbHelper;

	// Bluetooth service
	public static BluetoothLeService mBluetoothLeService;
	public static String mDeviceAddress;

	// Buffer
	ReceiveBufferManager mReceiveBufferManager = new ReceiveBufferManager(1024);

	// Map mode
	public static boolean MapMode = false;
	/**
	 * Filled by InitMapPosition from settings; MapMode is true only when at least one saved point
	 * exists.
	 */
	public static List<MyPosition> MapPosition = new ArrayList<MyPosition>();

	// Basic control
	LinearLayout container;
	public static RadioGroup mMainTab;
	public static RadioButton mMainTabHistory;
	private RelativeLayout logo;
	private RelativeLayout llTheme;
	private ImageView btnThemeCar;
	private ImageView btnThemeShip;
	private ImageView btnThemePlane;
	/**
	 * Read once in onCreate from the default display.
	 */
	public static int mWindowWidth;
	/**
	 * Needed by SaveSetting, GetSetting and the tip messages shown by the receiver.
	 */
	static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before InitMapPosition and GetSetting, which read preferences through
		// mContext.
		mContext = this;

		InitMapPosition();

		// Keeps the screen on for as long as this window is visible.
		this.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		// Init db
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		mDbHelper.GetAlarmInfo();

		// Get motor level setting

		Constant.MotorLevel = GetSetting(Constant.KEY_SETTING_MOTOR_LEVEL);

		// Screen width
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mWindowWidth = wm.getDefaultDisplay().getWidth();
		BindID();

		// Hide the logo after a delay
		Message msg = new Message();
		// The message carries nothing; StartHandler hides the logo when it arrives 3000 ms later.
		StartHandler.sendMessageDelayed(msg, 3000);

		// Bind bluetooth service
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Only logs whether binding started; the service object arrives later in
		// onServiceConnected.
		Log.e(TAG, "Try to bindService="
				+ bindService(gattServiceIntent, mServiceConnection,
						BIND_AUTO_CREATE));

		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The service is closed and cleared before the receiver and connection are released, so
		// nothing reaches a closed service.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
			mBluetoothLeService = null;
			mConnecting = false;
		}
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		mDbHelper.closeDB();

		Log.w(TAG, "onDestory called.");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Clears the container, starts the tab's activity under the single key "subActivity" and
	 * inserts its window; only the three tab radio ids map to an activity.
	 */
	private void SwitchActivity(int id) {
		container.removeAllViews();
		Intent intent = null;
		switch (id) {
		case R.id.radio0:
			intent = new Intent(this, RealTimeActivity.class);
			break;
		case R.id.radio1:
			intent = new Intent(this, HistoryActivity.class);
			break;
		case R.id.radio2:
			intent = new Intent(this, MapActivity.class);
			break;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window subActivity = getLocalActivityManager().startActivity(
				"subActivity", intent);
		container.addView(subActivity.getDecorView());
	}

	private Handler StartHandler = new Handler() {
		public void handleMessage(Message msg) {
			logo.setVisibility(View.GONE);
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SwitchActivity(checkedId);
	}

	private void BindID() {
		container = (LinearLayout) findViewById(R.id.linearLayoutMain);
		mMainTab = (RadioGroup) findViewById(R.id.rgMainTab);
		mMainTab.setOnCheckedChangeListener(this);
		mMainTabHistory = (RadioButton) findViewById(R.id.radio1);
		logo = (RelativeLayout) findViewById(R.id.rl_logo);
		logo.setVisibility(View.VISIBLE);
		llTheme = (RelativeLayout) findViewById(R.id.ll_theme);
		btnThemeCar = (ImageView) findViewById(R.id.btn_theme_car);
		btnThemeShip = (ImageView) findViewById(R.id.btn_theme_ship);
		btnThemePlane = (ImageView) findViewById(R.id.btn_theme_plane);
		btnThemeCar.setOnClickListener(this);
		btnThemeShip.setOnClickListener(this);
		btnThemePlane.setOnClickListener(this);

	}

	/**
	 * Depends on BindID having set mMainTabHistory.
	 */
	public static void SetHistoryEnable(boolean state) {
		mMainTabHistory.setClickable(state);
	}

	/**
	 * Time in ms of the back press that showed the quit tip; 0 before the first press.
	 */
	private long keyBackClick = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) { // back Key
			long now = new Date().getTime();
			// A second press within 2000 ms exits; a first press at 10000 followed by one at 11500
			// quits, but one at 12500 shows the tip again and restarts the window.
			if (keyBackClick <= 0 || now - keyBackClick >= 2000) {
				keyBackClick = now;
				Toast.makeText(this, R.string.tip_quit, Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
				mHomeIntent.addCategory(Intent.CATEGORY_HOME);
				mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mHomeIntent);
				// Moves to the home screen first, then ends the whole process.
				System.exit(0);
			}
		}
		// Every other key is reported as handled without calling super.
		return true;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// A failed initialize is only logged, and mBluetoothLeService stays assigned.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			Log.e(TAG, "mBluetoothLeService is okay");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// Only logs; the connection counts as ready once services are discovered.
				Log.e(TAG, "Only gatt, just wait");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnecting = false;
				RealTimeActivity.GpsNow = false;

				// Clears the receive statistics so the next connection starts from zero.
				StateInfo.ReceiveInvalidByteCount = 0;
				StateInfo.ReceiveTotal = 0;
				StateInfo.ReceiveValid = 0;
				StateInfo.ReceiveLastError = null;
				RealTimeActivity.SetManagerIcon();
				Utils.ShowTip(R.string.connect_disconnected, MainActivity.mContext);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Marks setup as complete, which is what mConnecting tracks.
				mConnecting = true; // set connecting true
				RealTimeActivity.SetManagerIcon();
				Utils.ShowTip(R.string.connect_success, MainActivity.mContext);
				Log.e(TAG, "In what we need");

				invalidateOptionsMenu();
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				byte[] data = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if (data != null) {
					// Chunks are appended to the buffer; one complete packet at most is taken per
					// broadcast, and null means none is complete yet.
					mReceiveBufferManager.WriteBuffer(data);
					byte[] temp = mReceiveBufferManager
							.GetReceiveFirstPacket();
					if (temp != null) {
						mStateInfo.NewDataReceive(temp);
					}
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btn_theme_car:
			// Each theme sets its own background and icon; only the plane theme also turns on
			// height display.
			Constant.ThemeBg = R.drawable.bg_desert;
			Constant.ThemeIcon = R.drawable.car;
			break;
		case R.id.btn_theme_plane:
			mNeedShowHeight = true;
			Constant.ThemeBg = R.drawable.bg_air;
			Constant.ThemeIcon = R.drawable.plane;
			break;
		case R.id.btn_theme_ship:
			Constant.ThemeBg = R.drawable.bg_sea;
			Constant.ThemeIcon = R.drawable.ship;
			break;
		}
		
		// Runs after the switch, so ThemeIcon always ends as circle; only ThemeBg keeps the
		// per-theme value.
		Constant.ThemeIcon = R.drawable.circle;
		llTheme.setVisibility(View.GONE);
		// Hides the theme picker and loads the real-time tab directly, without checking its radio
		// button.
		SwitchActivity(R.id.radio0);
	}

	public static void SaveSetting(String key, int value) {
		SharedPreferences sp = mContext.getSharedPreferences("MySetting",
				MODE_PRIVATE);
		// commit writes to the private "MySetting" file before returning.
		sp.edit().putInt(key, value).commit();
	}

	public static int GetSetting(String key) {
		SharedPreferences sp = mContext.getSharedPreferences("MySetting",
				MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	/**
	 * Coordinates are stored as ints scaled by 100000 under keys suffixed by the point's index, so
	 * a stored 11312345 becomes 113.12345.
	 */
	static void InitMapPosition() {
		// Clearing first keeps repeated calls from duplicating points.
		MapPosition.clear();
		int count = MainActivity.GetSetting(Constant.KEY_SETTING_MAP_PN);
		if (count == 0) {
			MapMode = false;
		} else {
			MapMode = true;
			for (int i = 0; i < count; i++) {
				double lng = GetSetting(Constant.KEY_SETTING_MAP_LNG + i) / 100000d;
				double lat = GetSetting(Constant.KEY_SETTING_MAP_LAT + i) / 100000d;
				MyPosition pos = new MyPosition(lng, lat);
				MapPosition.add(pos);
			}
		}
	}

}
