/*
 * Gives Java access to native routines that build request and acknowledgement packets and read
 * single fields out of a received packet. The static block loads the library the first time the
 * class is used. If the library cannot be loaded, class initialization fails with
 * UnsatisfiedLinkError.
 */
package com.calvilix;

public class packetProc {
    static {
        System.loadLibrary("packet_proc");
    }

    /**
     * Native methods that are implemented by the 'packet_proc' native library,
     * which is packaged with this application.
     */
    public static native byte[] reqGetPacket(byte category);
    /**
     * The size byte is passed to the native code separately from val.
     */
    public static native byte[] reqSetPacket(byte category, byte type, byte[] val, byte size);
    public static native byte[] ackPacket(byte[] getPacket, int val);
    public static native byte integrityPacket(byte[] getPacket, int size);
    public static native byte parsingStatus(byte[] getPacket);
    public static native byte parsingCategory(byte[] getPacket);
    public static native byte parsingDeviceID(byte[] getPacket);
    public static native byte parsingType(byte[] getPacket);
    public static native byte parsingResult_value(byte[] getPacket);
    public static native byte parsingResult_grade(byte[] getPacket);
}
