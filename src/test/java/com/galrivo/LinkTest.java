/*
 * Tests the Bluetooth link end to end. It covers the device picker's scan and connect, and the
 * real-time gauges fed by the module's frames, with their red thresholds and alarm. It also covers
 * what a lost link resets, the manager button during a recording, and the debug dialog's counters.
 * Each test starts the app on a theme and connects through connect or the picker. It then sets
 * fields of a TelemetryModule, sends a frame, and waits for the next screen update before reading
 * views.
 */
package com.galrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.common.Utils;
import com.example.galrivo.R;
import com.model.StateInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import host.Phone;
import host.TelemetryModule;

/**
 * The link to the telemetry module.
 */
public class LinkTest extends AppTest {

	@Test
	public void pickerScansListsTheModuleAndConnects() throws InterruptedException {
		start(R.id.btn_theme_car);
		// With the BLE feature turned off, the manager button only shows a toast; the feature is
		// turned back on before the real scan.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		tap(R.id.btn_manager);
		assertEquals(main.getString(R.string.ble_not_supported), toast());
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

		TelemetryModule module = new TelemetryModule();
		tap(R.id.btn_manager);
		View picker = dialog("ManagerDialog");
		Button search = picker.findViewById(R.id.btn_search);
		assertEquals("Stop", search.getText().toString());
		// A scan result that comes on another thread changes the list only on the dialog's own.
		Thread radio = new Thread(module::advertise);
		radio.start();
		radio.join();
		ListView list = picker.findViewById(R.id.listview_manager);
		assertEquals(0, list.getAdapter().getCount());
		module.advertise();
		// Idling the main looper for 2 s runs the posted additions and ends the scan, which turns
		// the button text back to Research; the module's two advertisements still make only one
		// row.
		idle(2000);
		assertEquals("Research", search.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(TelemetryModule.NAME, text(row, R.id.txt_manager_item_name));
		assertEquals(TelemetryModule.ADDRESS, text(row, R.id.txt_manager_item_mac));
		tap(search);
		assertEquals("Stop", search.getText().toString());
		// Advertising again during a second scan leaves the count at one, because the adapter
		// skips a device it already holds.
		module.advertise();
		tap(search);
		assertEquals("Research", search.getText().toString());
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(row, 0, 0);
		waitFor(module::connected);
		// tap ends with Phone.show, which lets the connect toast and the icon change reach the
		// screen.
		tap(main.findViewById(R.id.linearLayoutMain));
		assertEquals(main.getString(R.string.connect_success), toast());
		assertEquals(R.drawable.bluetooth_active, image(R.id.btn_manager));
		assertTrue(MainActivity.mConnecting);
	}

	@Test
	public void gaugesShowTheModulesReadingsAndTurnRedAtThresholds() {
		start(R.id.btn_theme_plane);
		tap(R.id.btn_setting);
		// Turns the alarm speaker on, since it starts off as seeded; this lets the alarm sound be
		// checked later.
		tap(dialog("AlarmSettingDialog").findViewById(R.id.img_speaker));
		TelemetryModule module = connect();
		// With the seeded limits of 60 for temperatures and 20 for voltage, motorTemp 60 turns red
		// while escTemp 59 and batteryTemp 30 stay white, and 10.0 V, below 20, turns red.
		module.batteryTemp = 30;
		module.escTemp = 59;
		module.motorTemp = 60;
		module.batteryVol = 10.0;
		// A motorRaw of 100 is expected to show as 60000 RPM, and a height of 12.3 as "12 M".
		module.motorRaw = 100;
		module.height = 12.3;
		module.longitude = 116.1241;
		module.latitude = 24.28175;
		module.send();
		update();
		assertEquals("30 ℃", text(R.id.txt_battery_temp));
		assertEquals("59 ℃", text(R.id.txt_esc_temp));
		assertEquals("60 ℃", text(R.id.txt_motor_temp));
		assertEquals("10.0 V", text(R.id.txt_vol_value));
		assertEquals("60000 RPM", text(R.id.txt_rpm_value));
		assertEquals("12 M", text(R.id.txt_height));
		assertEquals(Color.WHITE, color(R.id.txt_battery_temp));
		assertEquals(Color.WHITE, color(R.id.txt_esc_temp));
		assertEquals(Color.RED, color(R.id.txt_motor_temp));
		assertEquals(Color.RED, color(R.id.txt_vol_value));
		assertEquals(R.drawable.gps, image(R.id.btn_debug));
		ShadowSoundPool alarm = shadowOf((SoundPool) ReflectionHelpers.getField(screen(), "mSoundPool"));
		assertFalse(alarm.wasResourcePlayed(R.raw.alarm));

		// A type 2 frame is shown as having no fix: the GPS icon switches to gps_no and the height
		// becomes a dash.
		module.type = 2;
		module.send();
		update();
		assertEquals(R.drawable.gps_no, image(R.id.btn_debug));
		assertEquals("-", text(R.id.txt_height));

		// Speed counts while a run is recorded; the needle points at it.
		module.type = 3;
		module.speed = 60;
		tap(R.id.btn_start);
		module.latitude += 0.001;
		module.send();
		update();
		assertEquals("60", text(R.id.txt_speed));
		assertTrue(alarm.wasResourcePlayed(R.raw.alarm));
		android.view.animation.Transformation turn = new android.view.animation.Transformation();
		long now = android.os.SystemClock.uptimeMillis();
		// Sampling the animation 10 s past now carries it to its end; the rotation read from the
		// matrix as atan2(m[3], m[0]) must be 45 degrees for speed 60.
		view(R.id.iv_needle).getAnimation().getTransformation(now, turn);
		view(R.id.iv_needle).getAnimation().getTransformation(now + 10000, turn);
		float[] m = new float[9];
		turn.getMatrix().getValues(m);
		assertEquals(45, Math.toDegrees(Math.atan2(m[3], m[0])), 0.5);
	}

	@Test
	public void losingTheLinkResetsCountersAndIconsAndDashesTheReadings() {
		start(R.id.btn_theme_car);
		TelemetryModule module = connect();
		module.longitude = 116.1241;
		module.batteryVol = 11.1;
		module.send();
		update();
		assertEquals("11.1 V", text(R.id.txt_vol_value));
		// Drops the link from the module's side; one update later, the flag, the counters, the
		// toast and both icons must all be reset.
		module.drop();
		update();
		assertFalse(MainActivity.mConnecting);
		// The sum is zero only if both the total and the valid frame counters went back to zero.
		assertEquals(0, StateInfo.ReceiveTotal + StateInfo.ReceiveValid);
		assertEquals(main.getString(R.string.connect_disconnected), toast());
		assertEquals(R.drawable.bluetooth, image(R.id.btn_manager));
		assertEquals(R.drawable.gps_no, image(R.id.btn_debug));
		for (int id : new int[]{R.id.txt_vol_value, R.id.txt_battery_temp, R.id.txt_rpm_value, R.id.txt_speed}) {
			assertEquals("-", text(id));
		}
	}

	@Test
	public void managerDuringARecordingKeepsTheLinkOrReconnectsToThePickedModule() {
		start(R.id.btn_theme_car);
		TelemetryModule module = connect();
		module.longitude = 116.1241;
		module.send();
		Phone.show(main);
		tap(R.id.btn_start);
		// During a run with the link up, the manager button opens no picker and only toasts
		// connect_no_change.
		tap(R.id.btn_manager);
		assertEquals(main.getString(R.string.connect_no_change), toast());
		module.drop();
		Phone.show(main);
		// After the link is lost mid-run, the manager button reconnects to the module picked
		// before, with no picker step in between.
		tap(R.id.btn_manager);
		waitFor(module::connected);
		update();
		assertTrue(MainActivity.mConnecting);
		assertEquals(main.getString(R.string.connect_success), toast());
	}

	@Test
	public void debugDialogShowsTheLinkStatisticsAndRefreshes() {
		start(R.id.btn_theme_car);
		TelemetryModule module = connect();
		module.send();
		// After one good frame and one corrupt frame, total and valid each show 1, the error count
		// shows 30, and the corrupt bytes appear in hex.
		byte[] bad = module.sendCorrupt();
		tap(R.id.btn_debug);
		View debug = dialog("DebugDialog");
		TextView total = debug.findViewById(R.id.txt_debug_total);
		assertEquals("1", total.getText().toString());
		assertEquals("1", text(debug, R.id.txt_debug_vaild));
		assertEquals("30", text(debug, R.id.txt_debug_error_count));
		assertEquals(Utils.byte2HexStr(bad), text(debug, R.id.txt_debug_error_data));
		module.type = 2;
		module.send();
		Phone.show(main);
		// The dialog keeps its fields until the title is tapped; after that, the type 2 frame has
		// raised total to 2 while valid stays at 1.
		tap(debug.findViewById(R.id.txt_debug_title));
		assertEquals("2", total.getText().toString());
		assertEquals("1", text(debug, R.id.txt_debug_vaild));
	}
}
