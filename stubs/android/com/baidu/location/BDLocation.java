/*
 * Stand-in for the location SDK's fix (the vendor SDK can't be had here): a position and how it
 * was obtained.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeNetWorkLocation = 161;

    /** A request that found no position. */
    static final int TypeNone = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
