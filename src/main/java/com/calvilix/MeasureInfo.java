/*
 * Static name tables for skin and hair measurements, plus a count set during startup.
 */
package com.calvilix;

class MeasureInfo {
    static public final String[] name = {"texture", "pigmentation", "color", "pore", "wrinkle", null};
    static public final String[] hair_name = {"scalp_type", "thickness", "pore", "count", "area"};
    static public int measure_count;
}
