package com.solvanex.bokeh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferFactory {

	/** A direct buffer of the given number of floats, in native byte order, as GL reads it. */
	public static FloatBuffer createFloatBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
