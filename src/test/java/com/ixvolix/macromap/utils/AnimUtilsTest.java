/*
 * Checks that AnimUtils splits a move into duration * 30 / 1000 evenly spaced points ending at the
 * target, with a frame interval of duration / 30.
 */
package com.ixvolix.macromap.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AnimUtilsTest {

	@After
	public void tearDown() {
		// The duration is a static setting, so it is put back to 1000 for other tests.
		AnimUtils.setAnimDuration(1000);
	}

	@Test
	public void framesStepEvenlyToTheEnd() {
		for (int duration : new int[] { 1000, 500, 33 }) {
			AnimUtils.setAnimDuration(duration);
			List<PointF> points = AnimUtils.getAnimPoints(new PointF(10, 20), new PointF(40, -40));
			// 1000 gives 30 frames and 500 gives 15; 33 gives 990 / 1000 = 0, so the list is empty
			// and the inner loop is skipped, while the interval is 33 / 30 = 1.
			int frames = duration * 30 / 1000;
			assertEquals(frames, points.size());
			assertEquals(duration / 30, AnimUtils.getFrameInterval());
			for (int i = 0; i < frames; i++) {
				// Frame i lies at fraction (i + 1) / frames, so the last point is the target (40,
				// -40); with 30 frames the first point is (11, 18).
				assertEquals(10 + 30f * (i + 1) / frames, points.get(i).x, 1e-3);
				assertEquals(20 - 60f * (i + 1) / frames, points.get(i).y, 1e-3);
			}
		}
	}
}
