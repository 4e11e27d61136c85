/*
 * Defines the byte codes that make up a packet's fields (start marker, status, category,
 * per-category type and device ID), plus int event codes. Type values restart at 1 in every
 * category, so a type byte only has meaning next to its category byte.
 */
package com.calvilix;

public class packetCommand {
    // Start code
    public static final byte START_CODE = 100;

    // Status code
    public static final byte STATUS_GET_REQ = 1;
    /**
     * Request and acknowledge codes pair up by adding 2, so the acknowledgement for a request of
     * code n is n + 2 (GET_REQ 1 gives GET_ACK 3, SET_REQ 2 gives SET_ACK 4).
     */
    public static final byte STATUS_SET_REQ = 2;
    public static final byte STATUS_GET_ACK = 3;
    public static final byte STATUS_SET_ACK = 4;


    // Category code
    public static final byte CATEGORY_LENS = 1;
    /**
     * Each category code selects which of the type groups below applies to the packet's type
     * field.
     */
    public static final byte CATEGORY_LEDMODE = 2;
    public static final byte CATEGORY_CAMERA = 3;
    public static final byte CATEGORY_PAGE = 4;
    public static final byte CATEGORY_SYSTEM = 5;
    public static final byte CATEGORY_RESULT = 6;


    // Category - Lens code
    public static final byte LENS_30 = 1;
    /**
     * Lens type codes, valid only with CATEGORY_LENS.
     */
    public static final byte LENS_50 = 2;
    public static final byte LENS_120 = 3;

    // Category - LED Mode code
    public static final byte LEDMODE_NORMAL = 1;
    public static final byte LEDMODE_PL = 2;
    public static final byte LEDMODE_UV = 3;

    // Category - Camera code
    public static final byte CAMERA_LIVE = 1;
    public static final byte CAMERA_FREEZE = 2;
    public static final byte CAMERA_ANALYSIS = 3;

    // Category - Page code
    public static final byte PAGE_MAIN = 1;
    /**
     * Page codes run without gaps from 1 to 14, so a new page must take the next free value to
     * keep them unique.
     */
    public static final byte PAGE_SCOPE = 2;
    public static final byte PAGE_CUSTOMER = 3;
    public static final byte PAGE_MEASURE = 4;
    public static final byte PAGE_TEXTURE = 5;
    public static final byte PAGE_PIGMENTATION = 6;
    public static final byte PAGE_SEBUM = 7;
    public static final byte PAGE_SKINCOLOR = 8;
    public static final byte PAGE_KERATIN = 9;
    public static final byte PAGE_PORES = 10;
    public static final byte PAGE_WRINKLE = 11;
    public static final byte PAGE_PORPHYRIN = 12;
    public static final byte PAGE_RESULT = 13;
    public static final byte PAGE_SENSOR = 14;

    // Category - System code
    public static final byte SYSTEM_SERIAL = 1;
    /**
     * System type codes run from 1 to 7.
     */
    public static final byte SYSTEM_TIME = 2;
    public static final byte SYSTEM_QUALITY = 3;
    public static final byte SYSTEM_RESOLUTION = 4;
    public static final byte SYSTEM_PWM = 5;
    public static final byte SYSTEM_COLOR = 6;
    public static final byte SYSTEM_UPDATE = 7;

    // Category - Result code
    public static final byte RESULT_TEXTURE = 1;
    /**
     * Result type codes run from 1 to 9 and only apply with CATEGORY_RESULT.
     */
    public static final byte RESULT_PIGMENTATION = 2;
    public static final byte RESULT_SEBUM = 3;
    public static final byte RESULT_SKINCOLOR = 4;
    public static final byte RESULT_KERATIN = 5;
    public static final byte RESULT_PORES = 6;
    public static final byte RESULT_WRINKLE = 7;
    public static final byte RESULT_PORPHYRIN = 8;
    public static final byte RESULT_RESULT = 9;

    // Category Access code
    public static final byte DEVICE_MSS = 1;
    /**
     * DEVICE_THIS, below, reuses DEVICE_SMART's value 5, so both constants compare equal.
     */
    public static final byte DEVICE_MSALITE = 2;
    public static final byte DEVICE_OTO = 3;
    public static final byte DEVICE_PC = 4;
    public static final byte DEVICE_SMART = 5;

    // This device
    public static final byte DEVICE_THIS = DEVICE_SMART;

    /**
     * These event codes are int rather than byte, and all eight values differ from each other, so
     * any one of them can be told apart from the rest in a single comparison or switch.
     */
    public static final int SOCKET_ERROR = 8;

    public static final int CONNECT = 9;
    public static final int DISCONNECT = 7;

    /**
     * TRY_CONNECT through SET_LED_MODE take the consecutive values 16 to 20.
     */
    public static final int TRY_CONNECT = 16;
    public static final int UPDATE_IMAGE = 17;
    public static final int GET_IP = 18;
    public static final int TIME_OUT = 19;
    public static final int SET_LED_MODE = 20;
}
