/*
 * Holds app-wide constants, currently just the logging tag.
 */
package com.misanor.mercedes.driver;

public class Constants {
    /**
     * Logging tag
     */
    public static final String TAG = "Misanor";
}
