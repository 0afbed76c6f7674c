package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.braberia.MySurfaceView;
import com.common.BluetoothLeService;
import com.common.Constant;
import com.example.galrivo.R;
import com.galrivo.MainActivity;
import com.galrivo.RealTimeActivity;
import com.model.StateInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Host stand-in: the phone that runs the app. It has Bluetooth LE, switched on; it starts the
 * app's process afresh, binds BluetoothLeService as Android does, launches MainActivity, and lays
 * out and focuses its window.
 */
public class Phone {

	public static ActivityController<MainActivity> start() {
		NewProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		show(controller.get());
		return controller;
	}

	/**
	 * Runs what the main thread has due within the next 100 ms, then lays out the window and gives
	 * it focus, which reaches the screen that MainActivity shows in it.
	 */
	public static void show(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A new process: the app's static fields hold their first values again.
	 */
	static void NewProcess() {
		MainActivity.mStateInfo = new StateInfo();
		MainActivity.mConnecting = false;
		MainActivity.mNeedShowHeight = false;
		MainActivity.mDeviceAddress = null;
		RealTimeActivity.GpsNow = false;
		RealTimeActivity.StateNow = false;
		RealTimeActivity.btnDebug = null;
		RealTimeActivity.btnManager = null;
		StateInfo.ReceiveInvalidByteCount = 0;
		StateInfo.ReceiveTotal = 0;
		StateInfo.ReceiveValid = 0;
		StateInfo.ReceiveLastError = null;
		Constant.IsMPH = false;
		Constant.IsFahrenheit = false;
		Constant.AlarmBatteryVol = 20;
		Constant.AlarmBatteryTemp = 70;
		Constant.AlarmMotorTemp = 70;
		Constant.AlarmEscTemp = 70;
		Constant.AlarmSpeaker = true;
		Constant.ThemeIcon = R.drawable.ship;
		Constant.ThemeBg = R.drawable.bg_sea;
		Constant.MotorLevel = 6;
		MySurfaceView.mWidth = 0;
		MySurfaceView.mHeigth = 0;
		MySurfaceView.CenterPoint = null;
	}
}
