/*
 * Maps the car-ownership answer to a display label and a 1-based stored index that is separate
 * from the ordinal, e.g. PURCHASED has ordinal 1 but index 2.
 */
package com.ixbetra.du.profile;

/**
 * 车辆状况
 */
public enum CarStatus {

    NOT_PURCHASED("暂未购车", 1),
    PURCHASED("已经购车", 2);

    private String name;
    private int index;

    CarStatus(String name, int idx) {
        this.name = name;
        this.index = idx;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear search by index; any unknown value, e.g. 0 or 3, returns null.
     */
    public static CarStatus getCar(int idx) {
        for(CarStatus c: CarStatus.values()) {
            if(c.index == idx) {
                return c;
            }
        }
        return null;
    }
}
