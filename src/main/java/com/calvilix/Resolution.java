/*
 * Shared scale factor that line widths are multiplied by; it is 0 until something assigns it.
 */
package com.calvilix;

class Resolution {
	public static float scaledDensity;
}
