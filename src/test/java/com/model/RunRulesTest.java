package com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(11.13, state.GetDistance(116.0, 24.0, 116.0, 24.0001), 0.01);
		assertEquals(10.17, state.GetDistance(116.0, 24.0, 116.0001, 24.0), 0.01);
	}

	@Test
	public void trackIsFittedInsideFourFifthsWithNorthUpAndEastRight() {
		List<MyPosition> track = Arrays.asList(new MyPosition(116.10, 24.28), new MyPosition(116.14, 24.30),
				new MyPosition(116.12, 24.26));
		PositionMap map = new PositionMap(track, new Point(400, 300));
		Point west = map.GetPoint(track.get(0)), northEast = map.GetPoint(track.get(1)), south = map.GetPoint(track.get(2));
		for (Point p : new Point[]{west, northEast, south}) {
			assertTrue(p.x >= 40 && p.x <= 360 && p.y >= 30 && p.y <= 270);
		}
		assertTrue(west.x < south.x && south.x < northEast.x);
		assertTrue(northEast.y < west.y && west.y < south.y);
		assertEquals(new Point(200, 150), map.GetPoint(new MyPosition(116.12, 24.28)));
		assertTrue(south.y - northEast.y > 300 * 0.75);
	}
}
