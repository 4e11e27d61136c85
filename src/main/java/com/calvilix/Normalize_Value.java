/*
 * Holds a fixed table of five rows, each with three ascending integers, read as
 * normal_value[row][column].
 */
package com.calvilix;

//---------------------------------------------------------------------------------------------
class Normalize_Value {
	static public final int[][] normal_value = {
		{5,			300,   600},
		{75,        94,    99},
		{33,		63,    84},
		{0,         50,    180},
		{68,        81,    99},
	};
}
