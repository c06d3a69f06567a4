package com.solvanex.bokeh;

import java.util.Random;

/**
 * Improved gradient noise in three dimensions: about -1..1, zero at integer lattice points and
 * smooth between them. The permutation is a seeded shuffle of 0..255, so the field is the same on
 * every run.
 */
public class ImprovedNoise {

	private int[] mPerm = new int[512];

	public ImprovedNoise() {
		int[] p = new int[256];
		for (int i = 0; i < 256; i++) p[i] = i;
		Random rnd = new Random(256);
		for (int i = 255; i > 0; i--) {
			int j = rnd.nextInt(i + 1);
			int t = p[i];
			p[i] = p[j];
			p[j] = t;
		}
		for (int i = 0; i < 512; i++) mPerm[i] = p[i & 255];
	}

	public float noise(float x, float y, float z) {
		int[] p = mPerm;
		float fx = (float)Math.floor(x), fy = (float)Math.floor(y), fz = (float)Math.floor(z);
		int X = (int)fx & 255, Y = (int)fy & 255, Z = (int)fz & 255;
		x -= fx;
		y -= fy;
		z -= fz;
		float u = fade(x), v = fade(y), w = fade(z);
		int a = p[X] + Y, aa = p[a] + Z, ab = p[a + 1] + Z;
		int b = p[X + 1] + Y, ba = p[b] + Z, bb = p[b + 1] + Z;
		return lerp(w, lerp(v, lerp(u, grad(p[aa], x, y, z), grad(p[ba], x - 1, y, z)),
				lerp(u, grad(p[ab], x, y - 1, z), grad(p[bb], x - 1, y - 1, z))),
				lerp(v, lerp(u, grad(p[aa + 1], x, y, z - 1), grad(p[ba + 1], x - 1, y, z - 1)),
				lerp(u, grad(p[ab + 1], x, y - 1, z - 1), grad(p[bb + 1], x - 1, y - 1, z - 1))));
	}

	private static float fade(float t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	/** Dot product of (x, y, z) with one of twelve cube-edge gradients picked by the hash. */
	private static float grad(int hash, float x, float y, float z) {
		int h = hash & 15;
		float u = h < 8 ? x : y;
		float v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
		return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
	}
}
