package com.galrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.example.galrivo.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import host.Phone;
import host.ShadowDrawingSurfaceView;

/**
 * What the tests share: the app started on the stand-in phone, and a user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	MainActivity main;

	/** Starts the app and picks a theme on its picker. */
	MainActivity start(int theme) {
		main = Phone.start();
		tap(main.findViewById(theme));
		return main;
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

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The last frame drawn on the real-time screen's MainSurface. */
	Bitmap surface() {
		ShadowDrawingSurfaceView surface = Shadow.extract(view(R.id.MainSurface));
		return surface.getFrame();
	}
}
