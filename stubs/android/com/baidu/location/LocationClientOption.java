/*
 * Stand-in for the location SDK's request options (the vendor SDK can't be had here). Only the
 * scan span changes what LocationClient does; the other options are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {

    public static final int NetWorkFirst = 2;

    String coorType;
    int scanSpan;
    int priority;
    int poiNumber;
    boolean cacheDisabled;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 a single fix is delivered per start(). */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPoiNumber(int poiNumber) {
        this.poiNumber = poiNumber;
    }

    public void disableCache(boolean disable) {
        this.cacheDisabled = disable;
    }
}
