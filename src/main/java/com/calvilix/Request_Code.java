/*
 * Request codes for the new-customer and measurement flows; their values differ from every
 * Result_Code value.
 */
package com.calvilix;

//---------------------------------------------------------------------------------------------
//요청흐름
class Request_Code {
	//Request
	public static final int REQ_NEW_CUSTOMER	=	0x01;			//신규고객등록
	public static final int REQ_MEASUR			=	0x02;
}
