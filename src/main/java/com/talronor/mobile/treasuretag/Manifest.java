/*
 * Holds the app's map-receive permission name as a string constant.
 */
package com.talronor.mobile.treasuretag;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.talronor.mobile.treasuretag.permission.MAPS_RECEIVE";
    }
}
