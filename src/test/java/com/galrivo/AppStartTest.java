/*
 * Checks what a fresh launch does and how the first screens behave. The first test seeds the
 * settings store before launching. It then checks the alarm row the database is seeded with, the
 * settings copied into static fields, the stored map point, and the bound service. It also checks
 * that the logo gives way to the theme picker after 3 seconds of main-looper time. The other tests
 * pick each theme and switch tabs, checking which screen the tab container holds.
 */
package com.galrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;

import com.common.Constant;
import com.example.galrivo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch, themes and tabs.
 */
public class AppStartTest extends AppTest {

	@Test
	public void launchSeedsTheDatabaseLoadsSettingsAndMapPointsAndBindsTheService() {
		Context app = RuntimeEnvironment.getApplication();
		// Map points are stored as integers scaled by 100000: 11612410 reads back as longitude
		// 116.1241 and 2428175 as latitude 24.28175. With one stored point, MapMode is expected to
		// be on.
		app.getSharedPreferences("MySetting", Context.MODE_PRIVATE).edit().putInt("motor_level", 3)
				.putInt("map_position_num", 1).putInt("map_position_lng_0", 11612410)
				.putInt("map_position_lat_0", 2428175).commit();
		launch();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("GalrivoDb").getPath(), null, 0);
		Cursor row = db.rawQuery("select BatteryVol,BatteryTemp,MotorTemp,EscTemp,UnitMph,UnitFahrenheit,Speaker"
				+ " from Sys_AlarmConfig where id=1", null);
		assertTrue(row.moveToFirst());
		// Expected columns in query order: battery voltage 20, the three temperatures 60, then the
		// two unit flags and the speaker flag all 0.
		int[] seeded = {20, 60, 60, 60, 0, 0, 0};
		for (int i = 0; i < seeded.length; i++) assertEquals(seeded[i], row.getInt(i));
		assertEquals(60, Constant.AlarmBatteryTemp);
		assertFalse(Constant.AlarmSpeaker);
		assertEquals(3, Constant.MotorLevel);
		assertTrue(MainActivity.MapMode);
		assertEquals(116.1241, MainActivity.MapPosition.get(0).Longitude, 1e-9);
		assertEquals(24.28175, MainActivity.MapPosition.get(0).Latitude, 1e-9);
		assertNotNull(MainActivity.mBluetoothLeService);

		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_logo).getVisibility());
		idle(3000);
		assertEquals(View.GONE, main.findViewById(R.id.rl_logo).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_theme).getVisibility());
	}

	@Test
	public void eachThemeOpensTheRealTimeScreenOnItsBackground() {
		// Each row holds a theme button, the RGB expected at the surface's centre with alpha
		// masked off, and the visibility of rl_height, which only the plane theme shows.
		int[][] themes = {{R.id.btn_theme_car, 0x8B6B3A, View.GONE},
				{R.id.btn_theme_ship, 0x1F4E79, View.GONE}, {R.id.btn_theme_plane, 0x3D6E99, View.VISIBLE}};
		for (int[] theme : themes) {
			// start relaunches the app each time, so every theme is picked from a fresh picker.
			start(theme[0]);
			assertEquals(View.GONE, main.findViewById(R.id.ll_theme).getVisibility());
			assertTrue(screen() instanceof RealTimeActivity);
			assertEquals(theme[2], view(R.id.rl_height).getVisibility());
			Bitmap frame = surface();
			assertEquals(theme[1], frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFFFFFF);
		}
	}

	@Test
	public void tabsSwitchTheScreenInTheContainer() {
		start(R.id.btn_theme_car);
		Class<?>[] screens = {HistoryActivity.class, MapActivity.class, RealTimeActivity.class};
		int[] tabs = {R.id.radio1, R.id.radio2, R.id.radio0};
		for (int i = 0; i < tabs.length; i++) {
			tap(main.findViewById(tabs[i]));
			assertEquals(screens[i], screen().getClass());
			android.widget.LinearLayout container = main.findViewById(R.id.linearLayoutMain);
			assertEquals(1, container.getChildCount());
			assertEquals(screen().getWindow().getDecorView(), container.getChildAt(0));
		}
		tap(main.findViewById(R.id.radio1));
		// Leaving the real-time screen must end every thread this launch started that runs
		// RealTimeActivity code.
		waitFor(() -> threads("com.galrivo.RealTimeActivity") == 0);
	}
}
