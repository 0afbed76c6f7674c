/*
 * Checks the rules behind a saved run: statistics over readings, great-circle distance, building a
 * track from GPS frames, and projecting positions onto screen points. The gps helper builds a
 * frame in the module's wire layout so that it can be fed to StateInfo.NewDataReceive. The
 * course-map test shares the static MainActivity.MapPosition list and empties it both before and
 * after use.
 */
package com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.braberia.MapSurfaceView;
import com.common.ReceiveBufferManager;
import com.common.Utils;
import com.galrivo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules a saved run rests on: its statistics, its distance and the fit of its track.
 */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {

	@Test
	public void statisticsSkipNegativeReadingsAndMarkNoneWithMinusOne() {
		// Negative readings are skipped but zero is counted, so the average is (10 + 30 + 0) / 3 =
		// 40 / 3. When no reading is left, both Max and Average are -1.
		ValueInfo info = Utils.GetMaxAndAvg(Arrays.asList(10f, -5f, 30f, 0f));
		assertEquals(30f, info.Max, 0);
		assertEquals(40f / 3, info.Average, 1e-5);
		info = Utils.GetMaxAndAvg(Collections.singletonList(-1f));
		assertEquals(-1f, info.Max, 0);
		assertEquals(-1f, info.Average, 0);
	}

	@Test
	public void distanceIsTheGreatCircleInMetres() {
		StateInfo state = new StateInfo();
		// Arguments go longitude then latitude. A step of 0.0001° in latitude is about 11.13 m.
		// The same step in longitude at 24° is about 11.13 × cos 24° ≈ 10.17 m.
		assertEquals(11.13, state.GetDistance(116.0, 24.0, 116.0, 24.0001), 0.01);
		assertEquals(10.17, state.GetDistance(116.0, 24.0, 116.0001, 24.0), 0.01);
	}

	/** A GPS frame of the module at a position. */
	static byte[] gps(double longitude, double latitude) {
		// The frame has the two marker bytes and type 1. Bytes 5 and 10 stay zero.
		byte[] frame = new byte[ReceiveBufferManager.FRAME_LENGTH];
		frame[0] = ReceiveBufferManager.MARKER[0];
		frame[1] = ReceiveBufferManager.MARKER[1];
		frame[2] = 1;
		for (int i = 0; i < 4; i++) {
			// Shifting by 8 × i and casting to byte stores each coordinate × 100000 little-endian.
			// For example, 116.0 becomes 11600000.
			frame[6 + i] = (byte) (Math.round(longitude * 100000) >> 8 * i);
			frame[11 + i] = (byte) (Math.round(latitude * 100000) >> 8 * i);
		}
		// The last byte starts at zero, so it ends up as the XOR of every byte before it.
		for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
		return frame;
	}

	@Test
	public void aRunStartedBeforeAFixIsSeededByTheFirstGpsFrame() {
		StateInfo state = new StateInfo();
		// The run starts before any fix. The first frame only seeds the position, and the second
		// adds the 11.13 m step.
		state.Start();
		state.NewDataReceive(gps(116.0, 24.0));
		state.NewDataReceive(gps(116.0, 24.0001));
		assertEquals(2, state.ListPosition.size());
		assertEquals(11.13, state.Distance, 0.01);
	}

	@Test
	public void theCourseMapDrawsEastToTheRightAtItsLatitudesScale() {
		// The static list is cleared before use, and cleared again before the asserts so that a
		// failing assert leaves it empty for other tests.
		MainActivity.MapPosition.clear();
		MainActivity.MapPosition.add(new MyPosition(10.0, 40.0));
		MainActivity.MapPosition.add(new MyPosition(10.01, 40.01));
		MapSurfaceView map = new MapSurfaceView(RuntimeEnvironment.getApplication());
		map.layout(0, 0, 400, 300);
		map.Init(300, 400);
		Point southWest = MapSurfaceView.GetPoint(MainActivity.MapPosition.get(0));
		Point northEast = MapSurfaceView.GetPoint(MainActivity.MapPosition.get(1));
		MainActivity.MapPosition.clear();
		assertTrue(northEast.x > southWest.x);
		// Both steps are 0.01°. Screen y grows downward. The width-to-height ratio of cos 40° ≈
		// 0.766 shows that longitude is scaled by the cosine of latitude.
		assertEquals(Math.cos(Math.toRadians(40)), (northEast.x - southWest.x) / (double) (southWest.y - northEast.y), 0.05);
	}

	@Test
	public void trackIsFittedInsideFourFifthsWithNorthUpAndEastRight() {
		// The bounding box of the three points runs from 116.10 to 116.14 and from 24.26 to 24.30,
		// so its centre, 116.12 and 24.28, must land at (200, 150).
		List<MyPosition> track = Arrays.asList(new MyPosition(116.10, 24.28), new MyPosition(116.14, 24.30),
				new MyPosition(116.12, 24.26));
		PositionMap map = new PositionMap(track, new Point(400, 300));
		Point west = map.GetPoint(track.get(0)), northEast = map.GetPoint(track.get(1)), south = map.GetPoint(track.get(2));
		for (Point p : new Point[]{west, northEast, south}) {
			// The middle four fifths of 400 × 300 run from 40 to 360 and from 30 to 270.
			assertTrue(p.x >= 40 && p.x <= 360 && p.y >= 30 && p.y <= 270);
		}
		assertTrue(west.x < south.x && south.x < northEast.x);
		assertTrue(northEast.y < west.y && west.y < south.y);
		assertEquals(new Point(200, 150), map.GetPoint(new MyPosition(116.12, 24.28)));
		// Height is the tighter limit, with 240 px for 0.04° against 320 px of width, so the
		// north-south span must nearly fill it.
		assertTrue(south.y - northEast.y > 300 * 0.75);
	}
}
