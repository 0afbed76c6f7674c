/*
 * Bound service that owns a single GATT connection. A client binds through LocalBinder, calls
 * initialize to get the adapter, and then calls connect with a device address. Connection changes,
 * service discovery and each notified value reach the client as broadcast intents; the data intent
 * carries the raw bytes as an extra. On connecting, the callback starts discovery, and discovery
 * turns on notifications for the data characteristic before it announces the link ready.
 * disconnect and close both act on the mBluetoothGatt field, and close also clears it.
 */
package com.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the GATT connection to the telemetry module and broadcasts its events and the bytes it
 * notifies to MainActivity.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * The module's service, and the characteristic on which it notifies its frames.
	 */
	public final static UUID UUID_TELEMETRY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_TELEMETRY_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
	 */
	private final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set by initialize; while it is null, connect refuses and returns false.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Replaced on each connect and cleared by close; disconnect leaves it set so that close can
	 * still release it afterwards.
	 */
	private BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * False when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		// When no BluetoothManager is returned, the adapter stays unset and this returns false.
		return mBluetoothAdapter != null;
	}

	/**
	 * True when the connection was started. The result arrives as a broadcast.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "No adapter or no address.");
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false this is a direct attempt; its outcome arrives later through
		// mGattCallback, not through this return value.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Clearing the field makes later disconnect or close calls do nothing until connect
			// runs again.
			mBluetoothGatt = null;
		}
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
				// Discovery starts right away, so that onServicesDiscovered can set up
				// notifications.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
			}
		}

		/**
		 * Turns on the notifications of the data characteristic; only then is the link ready.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID_TELEMETRY_SERVICE);
			// On either failure the method returns without the SERVICES_DISCOVERED broadcast, so a
			// listener waiting for it never sees the link as ready.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.w(TAG, "No telemetry service: " + status);
				return;
			}
			BluetoothGattCharacteristic data = service.getCharacteristic(UUID_TELEMETRY_DATA);
			// setCharacteristicNotification only enables delivery on the phone; the descriptor
			// write below is what asks the module to send.
			if (data == null || !gatt.setCharacteristicNotification(data, true)) {
				Log.w(TAG, "No notifications from the telemetry data");
				return;
			}
			BluetoothGattDescriptor config = data.getDescriptor(UUID_CLIENT_CONFIG);
			if (config != null) {
				config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(config);
			}
			broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
			// The extra holds the characteristic's value at the moment the callback runs, which is
			// the bytes of one notification.
			intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
			sendBroadcast(intent);
		}
	};
}
