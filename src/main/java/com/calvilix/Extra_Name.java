/*
 * Holds the shared string key constants for the package, so each user of a key refers to the same
 * text.
 */
package com.calvilix;

class Extra_Name {
    // Extra Name
    public final static String CONNECT       = "Monnect";
    public final static String PAGE          = "Page";
    public final static String MODE          = "Mode";
    public final static String VALUE         = "Value";
    public final static String CUSTOMER_NAME = "Name";
    public final static String CUSTOMER_AGE  = "Age";
}
