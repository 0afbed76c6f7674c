/*
 * Checks the options menu, the back-key quit tip, the speed and temperature unit switches, the
 * alarm setting dialog, how stored flags are read, and the unit conversion helpers. Unit and alarm
 * choices are written to row id 1 of Sys_AlarmConfig in GalrivoDb, and they come back into the
 * static Constant fields on a later start. The conversion helpers read Constant.IsMPH and
 * Constant.IsFahrenheit directly, so setting those fields chooses which branch a helper takes.
 */
package com.galrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.common.Constant;
import com.common.Utils;
import com.example.galrivo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Phone;
import host.TelemetryModule;

/**
 * The options menu, quitting, units and alarm settings.
 */
public class SettingsTest extends AppTest {

	/**
	 * Reads one integer column of the single alarm configuration row so that tests can see what
	 * the app stored. The column name is concatenated into the SQL, so it must be a real column.
	 * The row must exist, because getInt on a cursor with no row throws.
	 */
	int alarmColumn(String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("GalrivoDb").getPath(), null, 0);
		android.database.Cursor row = db.rawQuery("select " + column + " from Sys_AlarmConfig where id=1", null);
		row.moveToFirst();
		return row.getInt(0);
	}

	@Test
	public void optionsMenuHoldsTheSettingsItem() {
		launch();
		// A PopupMenu anchored on the tab group supplies an empty Menu for onCreateOptionsMenu to
		// fill.
		android.view.Menu menu = new android.widget.PopupMenu(main, main.findViewById(R.id.rgMainTab)).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(main.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle());
	}

	@Test
	public void backShowsTheQuitTipAndAgainOnlyAfterTwoSeconds() {
		launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press does not quit: it returns false, and Phone.show runs the
		// main-thread work that is due and lays out the window, so the quit tip is showing before
		// it is read.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Phone.show(main);
		assertEquals(main.getString(R.string.tip_quit), toast());
		// Waits more than two seconds of wall-clock time. A second press after that gap shows the
		// tip again instead of quitting, so two toasts in all have been shown.
		long later = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > later);
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
	}

	@Test
	public void unitsSwitchEveryReadingAreStoredAndComeBack() {
		start(R.id.btn_theme_car);
		TelemetryModule module = connect();
		// 100 ℃ converted to Fahrenheit is 100 × 9 / 5 + 32 = 212, which is the "212 ℉" checked
		// below.
		module.batteryTemp = 100;
		module.send();
		tap(R.id.btn_speed_unit);
		tap(R.id.btn_temp_unit);
		update();
		assertEquals(R.drawable.bg_meter_mph, image(R.id.bg_meter));
		assertEquals(R.drawable.icon_mph, image(R.id.btn_speed_unit));
		assertEquals(R.drawable.icon_ftemp, image(R.id.btn_temp_unit));
		assertEquals("212 ℉", text(R.id.txt_battery_temp));
		assertEquals("0.0 Miles", text(R.id.txt_distance));
		assertEquals(1, alarmColumn("UnitMph"));
		assertEquals(1, alarmColumn("UnitFahrenheit"));

		// A fresh start takes the unit flags back from the database. Tapping the speed unit once
		// more switches to km/h, changes the gauge face back and stores 0.
		start(R.id.btn_theme_car);
		assertTrue(Constant.IsMPH);
		assertTrue(Constant.IsFahrenheit);
		assertEquals(R.drawable.icon_mph, image(R.id.btn_speed_unit));
		tap(R.id.btn_speed_unit);
		assertEquals(R.drawable.bg_meter_kmh, image(R.id.bg_meter));
		assertEquals(0, alarmColumn("UnitMph"));
	}

	@Test
	public void alarmBarsShowStoreAndComeBackAndDriveTheGauges() {
		start(R.id.btn_theme_car);
		tap(R.id.btn_setting);
		View dialog = dialog("AlarmSettingDialog");
		// These are the values the dialog shows before any bar is moved.
		assertEquals("10.0 V", text(dialog, R.id.txt_bv_value));
		assertEquals("60.0 ℃", text(dialog, R.id.txt_bt_value));
		assertEquals("2", text(dialog, R.id.txt_mls_value));
		int[][] bars = {{R.id.seekbar_bv, 24}, {R.id.seekbar_bt, 25}, {R.id.seekbar_mt, 90},
				{R.id.seekbar_et, 95}, {R.id.seekbar_ml, 6}};
		for (int[] bar : bars) {
			SeekBar seekBar = dialog.findViewById(bar[0]);
			seekBar.setProgress(bar[1]);
			// setProgress alone does not call onStopTrackingTouch, so the test calls it by hand,
			// as lifting a finger would. After this, progress 24 reads "12.0 V" and motor-level
			// progress 6 reads "14".
			shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		}
		assertEquals("12.0 V", text(dialog, R.id.txt_bv_value));
		assertEquals("14", text(dialog, R.id.txt_mls_value));
		tap(dialog.findViewById(R.id.img_speaker));
		assertEquals(R.drawable.speaker, shadowOf(((android.widget.ImageView) dialog.findViewById(R.id.img_speaker)).getDrawable()).getCreatedFromResId());
		assertEquals(1, alarmColumn("Speaker"));

		// After a restart, the Constant fields hold the raw progress values of the bars, not the
		// values shown in the dialog.
		start(R.id.btn_theme_car);
		assertEquals(24, Constant.AlarmBatteryVol);
		assertEquals(25, Constant.AlarmBatteryTemp);
		assertEquals(90, Constant.AlarmMotorTemp);
		assertEquals(95, Constant.AlarmEscTemp);
		assertEquals(6, Constant.MotorLevel);
		assertTrue(Constant.AlarmSpeaker);
		TelemetryModule module = connect();
		// The battery temperature of 25 equals its limit and turns red, so that alarm fires at the
		// limit. The motor temperature of 89 is under 90 and stays white. 12.1 V is above the 12.0
		// V set by progress 24 and stays white.
		module.batteryTemp = 25;
		module.motorTemp = 89;
		module.batteryVol = 12.1;
		module.motorRaw = 100;
		module.send();
		update();
		assertEquals(Color.RED, color(R.id.txt_battery_temp));
		assertEquals(Color.WHITE, color(R.id.txt_motor_temp));
		assertEquals(Color.WHITE, color(R.id.txt_vol_value));
		assertEquals("8571 RPM", text(R.id.txt_rpm_value));
	}

	@Test
	public void storedFlagsReadTrueOnlyAsOne() {
		launch();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("GalrivoDb").getPath(), null, 0);
		ContentValues flags = new ContentValues();
		// Only the stored value 1 reads as true. In this update, 2 and -1 both read as false, and
		// 1 reads as true.
		flags.put("UnitMph", 2);
		flags.put("UnitFahrenheit", 1);
		flags.put("Speaker", -1);
		db.update("Sys_AlarmConfig", flags, "id=1", null);
		launch();
		assertFalse(Constant.IsMPH);
		assertTrue(Constant.IsFahrenheit);
		assertFalse(Constant.AlarmSpeaker);
	}

	@Test
	public void unitConversions() {
		Constant.IsMPH = true;
		Constant.IsFahrenheit = true;
		// 100 km/h × 0.6213712 = 62.13712 mph. The value -40 is where both temperature scales
		// meet: -40 × 9 / 5 + 32 = -40.
		assertEquals(62.13712, Utils.GetSpeedValue(100), 1e-9);
		assertEquals(0.6213712f, Utils.GetMileValue(1), 1e-6);
		assertEquals(-40f, Utils.GetTempValue(-40), 1e-4);
		assertEquals(212f, Utils.GetTempValue(100), 1e-4);
		assertEquals("Miles ℉ MPH", Utils.GetDistanceUnit() + " " + Utils.GetTempUnit() + " " + Utils.GetSpeedUnit());
		Constant.IsMPH = false;
		Constant.IsFahrenheit = false;
		// With both flags off, the readings pass through unchanged and the metric unit names are
		// used.
		assertEquals(100, Utils.GetSpeedValue(100), 0);
		assertEquals(100f, Utils.GetTempValue(100), 0);
		assertEquals("Km ℃ KM/H", Utils.GetDistanceUnit() + " " + Utils.GetTempUnit() + " " + Utils.GetSpeedUnit());
	}
}
