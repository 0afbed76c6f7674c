package com.galrivo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.galrivo.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Phone;
import host.ShadowDrawingSurfaceView;
import host.TelemetryModule;

/**
 * What the tests share: the app started on the stand-in phone, and a user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<MainActivity> app;
	MainActivity main;
	java.util.Set<Thread> before;

	MainActivity launch() {
		quit();
		before = Thread.getAllStackTraces().keySet();
		app = Phone.start();
		return main = app.get();
	}

	/** Starts the app and picks a theme on its picker. */
	MainActivity start(int theme) {
		tap(launch().findViewById(theme));
		return main;
	}

	/** Ends the app, so that no screen of it goes on drawing. */
	@After
	public void quit() {
		if (app != null) app.destroy();
		app = null;
	}

	/** The screen shown in the tab container. */
	Activity screen() {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	<T extends View> T view(int id) {
		return screen().findViewById(id);
	}

	void tap(View view) {
		view.performClick();
		Phone.show(main);
	}

	void tap(int id) {
		tap(view(id));
	}

	/** Picks the module in the device picker and waits until the link is up. */
	TelemetryModule connect() {
		TelemetryModule module = new TelemetryModule();
		tap(R.id.btn_manager);
		return pick(module);
	}

	/** Picks the module in the open device picker and waits until the link is up. */
	TelemetryModule pick(TelemetryModule module) {
		ListView list = dialog("ManagerDialog").findViewById(R.id.listview_manager);
		waitFor(() -> {
			module.advertise();
			return list.getAdapter().getCount() > 0;
		});
		Phone.show(main);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(module::connected);
		Phone.show(main);
		return module;
	}

	View dialog(String tag) {
		return screen().getFragmentManager().findFragmentByTag(tag).getView();
	}

	void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the given real time pass, the main thread idling meanwhile. */
	void pass(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Waits for the screen's next 0.5 s update. */
	void update() {
		pass(600);
		Phone.show(main);
	}

	/** Sends a frame of the module's readings and lets the app take it in. */
	void send(TelemetryModule module) {
		module.send();
		Phone.show(main);
	}

	String text(int id) {
		return text(screen().getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}

	int color(int id) {
		return ((android.widget.TextView) view(id)).getCurrentTextColor();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** How many threads that this launch started are running code of a class whose name starts so. */
	int threads(String className) {
		int count = 0;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (before.contains(thread.getKey())) continue;
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(className)) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/** The last frame drawn on the real-time screen's MainSurface. */
	Bitmap surface() {
		ShadowDrawingSurfaceView surface = Shadow.extract(view(R.id.MainSurface));
		return surface.getFrame();
	}
}
