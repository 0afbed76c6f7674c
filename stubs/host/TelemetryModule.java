package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.common.BluetoothLeService;
import com.common.ReceiveBufferManager;

import java.util.Arrays;
import java.util.UUID;

/**
 * Device stand-in: the telemetry module on the model. It answers LE scans with its name and
 * address, takes the GATT connection that BluetoothLeService opens, offers the data
 * characteristic, and once notifications are on sends frames built from the readings set here,
 * in the layout that StateInfo reads, in notifications of at most 20 bytes.
 */
public class TelemetryModule {

	public static final String NAME = "RC telemetry";
	public static final String ADDRESS = "00:11:22:AA:BB:CC";
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// The readings the next frame carries.
	public int type = 3;
	public double speed; // km/h
	public double longitude, latitude; // degrees, negative west and south
	public int batteryTemp, escTemp, motorTemp; // °C
	public double batteryVol; // V
	public int motorRaw;
	public double height; // m

	private final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(
			BluetoothLeService.UUID_TELEMETRY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
			BluetoothLeService.UUID_TELEMETRY_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
			CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
	private volatile BluetoothGatt gatt;

	public TelemetryModule() {
		data.addDescriptor(config);
		service.addCharacteristic(data);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		// A connection request is answered later, on the main thread, as a radio link is.
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			shadowOf(newGatt).addDiscoverableService(service);
			shadowOf(newGatt).allowCharacteristicNotification(data);
			new Handler(Looper.getMainLooper()).post(() -> {
				gatt = newGatt;
				shadowOf(newGatt).notifyConnection(ADDRESS);
			});
		});
	}

	/**
	 * Answers the LE scans that are running.
	 */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	public boolean connected() {
		return gatt != null;
	}

	/**
	 * Sends one frame of the current readings.
	 */
	public void send() {
		notify(frame());
	}

	/**
	 * Sends one frame whose checksum is wrong, and returns it.
	 */
	public byte[] sendCorrupt() {
		byte[] frame = frame();
		frame[frame.length - 1] ^= 0x5A;
		notify(frame);
		return frame;
	}

	/**
	 * Drops the link.
	 */
	public void drop() {
		BluetoothGatt lost = gatt;
		gatt = null;
		shadowOf(lost).notifyDisconnection(ADDRESS);
	}

	byte[] frame() {
		byte[] f = new byte[ReceiveBufferManager.FRAME_LENGTH];
		f[0] = ReceiveBufferManager.MARKER[0];
		f[1] = ReceiveBufferManager.MARKER[1];
		f[2] = (byte) type;
		put(f, 3, 2, Math.round(speed * 100));
		f[5] = (byte) (longitude < 0 ? 'W' : 'E');
		put(f, 6, 4, Math.round(Math.abs(longitude) * 100000));
		f[10] = (byte) (latitude < 0 ? 'S' : 'N');
		put(f, 11, 4, Math.round(Math.abs(latitude) * 100000));
		put(f, 15, 2, batteryTemp);
		put(f, 17, 2, escTemp);
		put(f, 19, 2, motorTemp);
		put(f, 21, 2, Math.round(batteryVol * 1000));
		put(f, 23, 2, motorRaw);
		put(f, 25, 4, Math.round(height * 10));
		for (int i = 0; i < f.length - 1; i++) {
			f[f.length - 1] ^= f[i];
		}
		return f;
	}

	/** Little-endian. */
	private static void put(byte[] frame, int offset, int length, long value) {
		for (int i = 0; i < length; i++) {
			frame[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private void notify(byte[] frame) {
		if (gatt == null || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		for (int start = 0; start < frame.length; start += 20) {
			byte[] part = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 20));
			data.setValue(part);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, part);
		}
	}
}
