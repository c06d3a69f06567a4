/*
 * Samples ImprovedNoise at seeded random points: it must be zero on integer lattice points, stay
 * within ±1.1, and change by under 0.01 for a 0.001 step.
 */
package com.solvanex.bokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ImprovedNoiseTest {

	@Test
	public void noiseIsZeroOnLatticeBoundedAndContinuous() {
		ImprovedNoise noise = new ImprovedNoise();
		Random rnd = new Random(1);
		float min = 0, max = 0;
		for (int i = 0; i < 10000; i++) {
			assertEquals(0f, noise.noise(rnd.nextInt(600) - 300, rnd.nextInt(600) - 300, rnd.nextInt(600) - 300), 1e-6f);
			float x = rnd.nextFloat() * 50 - 25, y = rnd.nextFloat() * 50, z = rnd.nextFloat() * 50;
			float n = noise.noise(x, y, z);
			assertTrue(Math.abs(n) <= 1.1f);
			assertEquals(n, noise.noise(x + 1e-3f, y - 1e-3f, z + 1e-3f), 0.01f);
			min = Math.min(min, n);
			max = Math.max(max, n);
		}
		// Across all samples it must also pass beyond both -0.5 and 0.5.
		assertTrue(min < -0.5f && max > 0.5f);
	}
}
