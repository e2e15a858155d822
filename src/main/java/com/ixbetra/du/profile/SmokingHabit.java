/*
 * Maps the smoking-habit answer to a display label and a stored index from 1 to 5. The index, not
 * the ordinal, identifies the value, e.g. ADDICTED has ordinal 4 but index 5.
 */
package com.ixbetra.du.profile;

/**
 * 抽烟习惯
 */
public enum SmokingHabit {

    NON_SMOKER_DISLIKES("不吸，很反感吸烟", 1),
    NON_SMOKER_TOLERANT("不吸，但不反感", 2),
    SOCIAL_SMOKER("社交时偶尔吸", 3),
    DAILY_SMOKER("每天都吸", 4),
    ADDICTED("有烟瘾", 5);

    private String name;
    private int index;

    SmokingHabit(String name, int idx) {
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
     * Linear search; getSmoke(5) returns ADDICTED, and 0 or 6 returns null.
     */
    public static SmokingHabit getSmoke(int idx) {
        for(SmokingHabit s: SmokingHabit.values()) {
            if(s.index == idx) {
                return s;
            }
        }
        return null;
    }
}
