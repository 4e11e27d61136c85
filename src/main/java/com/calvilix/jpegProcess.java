package com.calvilix;

public class jpegProcess {
    static {
        // Runs once on first use of the class; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("jpegd");
    }

    /**
     * A native method that is implemented by the 'jpegd' native library,
     * which is packaged with this application.
     */
    public static native byte[] jpegDecode(String filename);
}
