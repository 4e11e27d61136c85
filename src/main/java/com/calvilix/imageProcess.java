/*
 * Loads the native msa library on first use and exposes its image routines as static methods. Most
 * take an input byte buffer, an output buffer and the image width and height, and return an int.
 * anayzeHairThickness returns an int array. saveBitmap8 takes a gray buffer and a file name.
 */
package com.calvilix;

public class imageProcess {
	static { System.loadLibrary("msa"); }
	
	public static native void initYUVTable();
	public static native int anayzeRoughness(byte[] in, byte[] out, int width, int height);
	public static native int anayzeWrinkle(byte[] in, byte[] pre_out, int topIndex, int bottomIndex, int width, int height, int gradationLevel, int matSize);
	public static native int anayzePores(byte[] in, byte[] pre_out, int topIndex, int bottomIndex, int width, int height, int gradationLevel, int matSize);
	public static native int anayzePorphyrins(byte[] in, byte[] out, int tvalue, int msize, int lr, int ud, int width, int height);
	public static native int anayzeSebum(byte[] in, byte[] out, int width, int height);
	public static native int anayzeSquama(byte[] in, byte[] out, int width, int height);
	public static native int anayzeHairArea(byte[] in, byte[] out, int width, int height);
	public static native int[] anayzeHairThickness(byte[] in, int width, int height);
	public static native int	anayzeSkinColor(byte[] image, int w, int h);
	public static native int anayzePigmentation(byte[] dst, byte[] grayBuff, int w, int h);
	public static native byte saveBitmap8(byte[] gray, int w, int h, String strFileName);

}
