/*
 * Holds the app's custom messaging permission name as a string constant.
 */
package com.obdatra.app;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.obdatra.pro1.permission.C2D_MESSAGE";
    }
}
