/*
 * Tests recording a run and using its results. Starting a run needs a link and a fix. The surface
 * draws the trail and, in map mode, the stored course with its stars. The details dialog converts
 * units. Saving writes the run and its positions to the database, and the history lists, shows,
 * draws and deletes runs. The map tab records course points. Helpers read the database directly,
 * insert runs through MainActivity.mDbHelper, and count the pixels of one colour in drawn bitmaps.
 */
package com.galrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braberia.MySurfaceView;
import com.common.Constant;
import com.example.galrivo.R;
import com.model.MyPosition;
import com.model.RecordInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import host.TelemetryModule;

/**
 * Recording a run, its details, saving, the history, deleting, and the course marks.
 */
public class RecordingTest extends AppTest {

	/**
	 * RGB values with alpha masked off, the form pixels compares: the course stars, and the start
	 * and end points of a drawn track.
	 */
	static final int STAR = 0xFFAB00, START_POINT = 0x00C853, END_POINT = 0xD50000;

	/** How many pixels of a colour lie in the columns from fromX up to toX. */
	static int pixels(Bitmap picture, int rgb, int fromX, int toX) {
		int[] row = new int[picture.getWidth()];
		int count = 0;
		for (int y = 0; y < picture.getHeight(); y++) {
			picture.getPixels(row, 0, row.length, 0, y, row.length, 1);
			// The column range is clamped to the bitmap and toX is exclusive, so passing 0 and
			// 10000 counts every column.
			for (int x = Math.max(0, fromX); x < Math.min(row.length, toX); x++) {
				if ((row[x] & 0xFFFFFF) == rgb) count++;
			}
		}
		return count;
	}

	static SQLiteDatabase db() {
		// Opens the app's database file with flags 0, which means read-write, so tests read what
		// the app itself wrote.
		return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("GalrivoDb").getPath(), null, 0);
	}

	static int count(String sql) {
		android.database.Cursor cursor = db().rawQuery(sql, null);
		// Each query is a count, which returns exactly one row.
		cursor.moveToFirst();
		return cursor.getInt(0);
	}

	/** Connects, sends a fix and starts a run with btn_start. */
	TelemetryModule recording() {
		start(R.id.btn_theme_car);
		TelemetryModule module = connect();
		// A first fix at longitude 10, latitude 40 must arrive before btn_start, which otherwise
		// toasts gps_no_data.
		module.longitude = 10.0;
		module.latitude = 40.0;
		send(module);
		tap(R.id.btn_start);
		return module;
	}

	@Test
	public void recordingNeedsALinkAndAFixThenDrawsTheTrailEastOfTheStart() {
		start(R.id.btn_theme_car);
		// Without a link, btn_start toasts connect_none and leaves the device picker open, where
		// pick then chooses the module.
		tap(R.id.btn_start);
		assertEquals(main.getString(R.string.connect_none), toast());
		TelemetryModule module = pick(new TelemetryModule());
		module.type = 2;
		send(module);
		tap(R.id.btn_start);
		assertEquals(main.getString(R.string.gps_no_data), toast());

		module.type = 3;
		module.longitude = 10.0;
		module.latitude = 40.0;
		send(module);
		tap(R.id.btn_start);
		// While a run is recorded, the history tab cannot be clicked.
		assertFalse(main.findViewById(R.id.radio1).isClickable());
		// Four steps of 0.00005° east put the trail east of the start point, so yellow pixels must
		// appear right of the centre and none to its left.
		for (int i = 0; i < 4; i++) {
			module.longitude += 0.00005;
			send(module);
		}
		int centre = view(R.id.MainSurface).getWidth() / 2;
		waitFor(() -> surface() != null && pixels(surface(), Color.YELLOW & 0xFFFFFF, centre + 5, centre * 2) > 20);
		assertEquals(0, pixels(surface(), Color.YELLOW & 0xFFFFFF, 0, centre - 5));
		waitFor(() -> view(R.id.img_icon_now).getVisibility() == View.VISIBLE);

		// Stopping ends the run, shows btn_save, and makes the history tab clickable again.
		tap(R.id.btn_stop);
		assertEquals(View.VISIBLE, view(R.id.btn_save).getVisibility());
		assertTrue(main.findViewById(R.id.radio1).isClickable());
		assertFalse(MainActivity.mStateInfo.Running);
	}

	@Test
	public void oneThreadDrawsItOutlivesALostSurfaceAndEndsOnStopBeforeAnyPosition() {
		recording();
		// After two taps on btn_stop, exactly one thread is running MySurfaceView code.
		tap(R.id.btn_stop);
		tap(R.id.btn_stop);
		assertEquals(1, threads("com.braberia.MySurfaceView"));
		// Away and back: the surface is gone when the screen starts drawing again.
		MySurfaceView surface = view(R.id.MainSurface);
		app.pause();
		((android.view.ViewGroup) surface.getParent()).removeView(surface);
		app.resume();
		// 300 ms of real time lets the resumed drawing meet the detached surface, and the count
		// must still be one.
		pass(300);
		assertEquals(1, threads("com.braberia.MySurfaceView"));
		surface.Stop();
		// With no positions at all, Start then Stop must still end the drawing thread, in both map
		// modes.
		MainActivity.mStateInfo.ListPosition.clear();
		for (boolean mapMode : new boolean[] {false, true}) {
			MainActivity.MapMode = mapMode;
			surface.Start();
			pass(50);
			surface.Stop();
			waitFor(() -> threads("com.braberia.MySurfaceView") == 0);
		}
		// MapMode is static, so it is put back for the tests that follow.
		MainActivity.MapMode = false;
	}

	@Test
	public void inMapModeTheTrailIsFittedToTheCourseWithItsStars() {
		// Two course points stored as integers scaled by 100000: (10.0, 40.0) and (10.002,
		// 40.001). The module's fixes lie between them.
		RuntimeEnvironment.getApplication().getSharedPreferences("MySetting", Context.MODE_PRIVATE).edit()
				.putInt("map_position_num", 2).putInt("map_position_lng_0", 1000000).putInt("map_position_lat_0", 4000000)
				.putInt("map_position_lng_1", 1000200).putInt("map_position_lat_1", 4000100).commit();
		start(R.id.btn_theme_ship);
		// When a course is stored, btn_start is hidden, and btn_stop starts the run instead, as
		// the Running check confirms.
		assertEquals(View.GONE, view(R.id.btn_start).getVisibility());
		TelemetryModule module = connect();
		module.longitude = 10.0005;
		module.latitude = 40.0002;
		send(module);
		tap(R.id.btn_stop);
		assertTrue(MainActivity.mStateInfo.Running);
		module.longitude = 10.0015;
		send(module);
		waitFor(() -> surface() != null && pixels(surface(), Color.YELLOW & 0xFFFFFF, 0, 10000) > 20);
		Bitmap frame = surface();
		for (MyPosition mark : MainActivity.MapPosition) {
			Point star = MySurfaceView.GetPoint(mark);
			assertEquals(STAR, frame.getPixel(star.x, star.y) & 0xFFFFFF);
			// Each star must fall within the middle 80% of the frame on both axes, which shows the
			// view is fitted to the course.
			assertTrue(star.x > frame.getWidth() / 10 && star.x < frame.getWidth() * 9 / 10);
			assertTrue(star.y > frame.getHeight() / 10 && star.y < frame.getHeight() * 9 / 10);
		}
		// Stopped and started again, the icon still follows the module.
		tap(R.id.btn_stop);
		tap(R.id.btn_stop);
		// Keeps the icon's current animation, so that a new one can be detected after the next
		// fix.
		android.view.animation.Animation moved = view(R.id.img_icon_now).getAnimation();
		module.latitude += 0.001;
		send(module);
		waitFor(() -> view(R.id.img_icon_now).getAnimation() != moved);
	}

	@Test
	public void detailsShowTheCurrentRunInTheChosenUnits() {
		TelemetryModule module = recording();
		tap(R.id.btn_details);
		View details = dialog("DetailsDialog");
		// Before any reading arrives in the run, the temperature averages and maxima show a dash.
		assertEquals("-", text(details, R.id.txt_data_avg_bt));
		assertEquals("-", text(details, R.id.txt_data_max_et));
		// Switches speed to MPH and temperature to Fahrenheit; the expected strings below depend
		// on both.
		tap(R.id.btn_speed_unit);
		tap(R.id.btn_temp_unit);
		module.speed = 36;
		// Battery temperatures of 30 and 40 give an average of 35 °C, shown as 95.0 ℉, and a
		// maximum of 104.0 ℉. The motor temperature, left at 0 °C, averages 32.0 ℉, and speed 36
		// shows as 22 MPH.
		int[] batteryTemps = {30, 40};
		for (int temp : batteryTemps) {
			module.batteryTemp = temp;
			// Two steps of 0.0005° north from the start at 40.0 add up to about 111 m, shown as
			// 0.07 Miles.
			module.latitude += 0.0005;
			send(module);
		}
		tap(R.id.btn_details);
		details = dialog("DetailsDialog");
		String[][] shown = {{"95.0 ℉", "" + R.id.txt_data_avg_bt}, {"104.0 ℉", "" + R.id.txt_data_max_bt},
				{"32.0 ℉", "" + R.id.txt_data_avg_mt}, {"22  MPH", "" + R.id.txt_data_max_speed},
				{"0.07 Miles", "" + R.id.txt_data_distance}};
		for (String[] field : shown) {
			assertEquals(field[0], text(details, Integer.parseInt(field[1])));
		}
		// Run time is formatted as hh:mm:ss and is under ten seconds here.
		assertTrue(text(details, R.id.txt_data_time).matches("00:00:0\\d"));
		assertTrue(text(details, R.id.txt_data_avg_speed).endsWith("MPH"));
	}

	/**
	 * Types the name into the save prompt and confirms it. The resets then clear the prompt and
	 * toast records, so the next save waits for its own success toast.
	 */
	void save(String name) {
		tap(R.id.btn_save);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(name);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.getString(R.string.save_success).equals(toast()));
		ShadowAlertDialog.reset();
		org.robolectric.shadows.ShadowToast.reset();
	}

	@Test
	public void saveStoresTheRunAndItsTrackUnderItsNameOrTheTime() {
		TelemetryModule module = recording();
		module.latitude += 0.0005;
		send(module);
		tap(R.id.btn_stop);
		save("Lake run");
		assertEquals(1, count("select count(*) from Sys_Record where Name='Lake run'"));
		// Two positions: the starting fix and the one sent after the run began.
		assertEquals(2, count("select count(*) from Sys_Position where RecordID=(select id from Sys_Record where Name='Lake run')"));
		// With an empty name, the run is stored under its creation time in yyyy-MM-dd HH:mm:ss
		// form.
		save("");
		android.database.Cursor last = db().rawQuery("select Name from Sys_Record where Name<>'Lake run'", null);
		assertTrue(last.moveToFirst());
		assertTrue(last.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/**
	 * Inserts a finished run straight through the database helper. Its values are fixed so that
	 * the history test can check each converted field; the -1 battery temperatures are shown as
	 * dashes.
	 */
	RecordInfo run(String name) {
		RecordInfo run = new RecordInfo(0);
		run.Name = name;
		run.CreateTime = new Date();
		run.RunTime = "00:12:34";
		run.Distance = 1500;
		run.SpeedAvg = 50;
		run.speedMax = 100;
		run.BatteryTempAvg = -1;
		run.BatteryTempMax = -1;
		run.MotorTempAvg = 36.7;
		run.MotorTempMax = 100;
		run.EscTempAvg = 20;
		run.EscTempMax = 30;
		run.ListPosition.add(new MyPosition(10.0, 40.0));
		run.ListPosition.add(new MyPosition(10.002, 40.001));
		run.ListPosition.add(new MyPosition(10.004, 40.0));
		MainActivity.mDbHelper.AddRecord(run);
		return run;
	}

	@Test
	public void historyFillsEveryFieldOfThePickedRunAndDrawsItsTrack() {
		start(R.id.btn_theme_car);
		run("Dunes");
		tap(R.id.btn_speed_unit);
		tap(R.id.btn_temp_unit);
		tap(main.findViewById(R.id.radio1));
		ListView list = dialog("RecordDialog").findViewById(R.id.lv_record);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Dunes", text(row, R.id.txt_manager_item_name));
		assertTrue(text(row, R.id.txt_manager_item_mac).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		TextView time = list.getChildAt(0).findViewById(R.id.txt_manager_item_mac);
		Rect whole = new Rect();
		// The time column of the first row on screen must be fully visible and fit on one line.
		assertTrue(time.getGlobalVisibleRect(whole) && whole.width() == time.getWidth() && time.getLineCount() == 1);
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		host.Phone.show(main);
		// 1500 m is 0.93 miles, and 50 and 100 km/h are 31 and 62 MPH. The temperatures 36.7, 100,
		// 20 and 30 °C round to 98, 212, 68 and 86 ℉.
		String[][] shown = {{"Dunes", "" + R.id.txt_record_name}, {"00:12:34", "" + R.id.txt_record_time},
				{"0.93 Miles", "" + R.id.txt_record_distance}, {"31  MPH", "" + R.id.txt_record_speed_avg},
				{"62  MPH", "" + R.id.txt_record_speed_max}, {"-", "" + R.id.txt_record_bt_avg},
				{"-", "" + R.id.txt_record_bt_max}, {"98 ℉", "" + R.id.txt_record_mt_avg},
				{"212 ℉", "" + R.id.txt_record_mt_max}, {"68 ℉", "" + R.id.txt_record_et_avg},
				{"86 ℉", "" + R.id.txt_record_et_max}};
		for (String[] field : shown) {
			assertEquals(field[0], text(Integer.parseInt(field[1])));
		}
		Bitmap track = ((BitmapDrawable) view(R.id.view_map).getBackground()).getBitmap();
		assertTrue(pixels(track, Color.YELLOW & 0xFFFFFF, 0, 10000) > 20);
		assertTrue(pixels(track, START_POINT, 0, 10000) > 20);
		assertTrue(pixels(track, END_POINT, 0, 10000) > 20);
		assertEquals(Color.BLACK, track.getPixel(60, 50));
	}

	@Test
	public void deletingARunAsksThenRemovesItAndItsTrack() {
		start(R.id.btn_theme_car);
		run("First");
		run("Second");
		tap(main.findViewById(R.id.radio1));
		ListView list = dialog("RecordDialog").findViewById(R.id.lv_record);
		// The row's selection icon starts the delete, which first shows a confirm dialog titled
		// record_delete_tip.
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_manager_item_selected).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.record_delete_tip), shadowOf(confirm).getTitle().toString());
		tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, count("select count(*) from Sys_Record where Name='First'"));
		// Each run had three positions, so only the three of Second remain.
		assertEquals(3, count("select count(*) from Sys_Position"));
	}

	@Test
	public void mapTabShowsTheFixRecordsSixPointsSavesAndResetsTheCourse() {
		start(R.id.btn_theme_car);
		TelemetryModule module = connect();
		module.longitude = 116.1241;
		// A southern latitude checks that the minus sign is kept in the shown value.
		module.latitude = -24.28175;
		send(module);
		tap(main.findViewById(R.id.radio2));
		waitFor(() -> "116.1241°".equals(text(R.id.txt_map_long)));
		for (int id : new int[] {R.id.btn_map_record, R.id.btn_map_save, R.id.btn_map_reset}) {
			Rect shown = new Rect();
			// Each of the three buttons must be fully visible at its minimum height.
			assertTrue(view(id).getGlobalVisibleRect(shown) && shown.height() == view(id).getMinimumHeight());
		}
		assertEquals("-24.28175°", text(R.id.txt_map_lat));
		// Seven taps still leave six points, the sixth showing the fix in txt_map_long_6, and the
		// save below stores exactly six.
		for (int i = 0; i < 7; i++) tap(R.id.btn_map_record);
		waitFor(() -> "116.1241°".equals(text(R.id.txt_map_long_6)));
		// The recorded points must survive a pause and resume of the screen before they are saved.
		app.pause().resume();
		tap(R.id.btn_map_save);
		assertTrue(MainActivity.MapMode);
		assertEquals(6, MainActivity.MapPosition.size());
		assertEquals(-24.28175, MainActivity.MapPosition.get(5).Latitude, 1e-9);
		tap(main.findViewById(R.id.radio0));
		assertEquals(View.GONE, view(R.id.btn_start).getVisibility());
		tap(main.findViewById(R.id.radio2));
		// Reset turns map mode off, sets the stored point count to zero, and empties the point
		// fields.
		tap(R.id.btn_map_reset);
		assertFalse(MainActivity.MapMode);
		assertEquals(0, MainActivity.GetSetting(Constant.KEY_SETTING_MAP_PN));
		assertEquals("", text(R.id.txt_map_long_1));
	}
}
