/*
 * Result codes for the flows; none of the four values overlaps the two codes in Request_Code.
 */
package com.calvilix;

//---------------------------------------------------------------------------------------------
class Result_Code {
	//Result
	public static final int RES_NEW_CUSTOMER	=	0x04;
	public static final int RES_MEASUR			=	0x05;
	public static final int RES_COMPLETE		=	0x06;
	public static final int RES_EXIT			=	0x08;
}
