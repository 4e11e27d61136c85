/*
 * Loads the native make3d library on first use and exposes its two byte-buffer routines.
 */
package com.calvilix;

public class data3d {
	static { System.loadLibrary("make3d"); }

	public static native int make(byte[] in, byte[] out, int w, int h, int power, int bgrSum, float interval_xy, float interval_z);
	public static native void scaledown(byte[] in, byte[] out, int w, int h, int div_size);
}
