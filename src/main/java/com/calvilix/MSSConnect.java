package com.calvilix;

class MSSConnect {
	/**
	 * Set by MSS_Service once both sockets connect; cleared by every close().
	 */
	public static boolean CONNECT = false;//MSS Device is connected
}
