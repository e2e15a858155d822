/*
 * Stand-in for the location SDK's listener (the vendor SDK can't be had here).
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
