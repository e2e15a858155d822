/*
 * Maps the housing answer to a display label and a stored index from 1 to 8, independent of the
 * ordinal, which starts at 0.
 */
package com.ixbetra.du.profile;

/**
 * 住房情况
 */
public enum HousingStatus {

    NOT_PURCHASED_HOME("暂未购房", 1),
    OWNED_HOME("已购住房", 2),
    SHARED_RENTAL("与人合租", 3),
    SOLO_RENTAL("独自租房", 4),
    WITH_PARENTS("与父母同住", 5),
    WITH_RELATIVES("住亲朋家", 6),
    UNIT_HOUSING("住单位房", 7),
    BUY_WHEN_NEEDED("需要时购置", 8);

    private String name;
    private int index;

    HousingStatus(String name, int idx) {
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
     * Linear search over the eight constants, e.g. getSituation(8) returns BUY_WHEN_NEEDED while 9
     * returns null.
     */
    public static HousingStatus getSituation(int idx) {
        for(HousingStatus h: HousingStatus.values()) {
            if(h.index == idx) {
                return h;
            }
        }
        return null;
    }
}
