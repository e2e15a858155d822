/*
 * Maps the monthly-income band to a display label and a stored index from 1 to 5. The bands rise
 * with the index; the index is separate from the ordinal.
 */
package com.ixbetra.du.profile;

/**
 * 月收入范围
 */
public enum SalaryRange {

    BELOW_2K("＜2千", 1),
    FROM_2K_TO_5K("2-5千", 2),
    FROM_5K_TO_10K("5千-1万", 3),
    FROM_10K_TO_20K("1-2万", 4),
    ABOVE_20K("＞2万", 5);

    private String name;
    private int index;

    SalaryRange(String name, int idx) {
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
     * Linear search, e.g. getSalary(3) returns FROM_5K_TO_10K and any value outside 1 to 5 returns
     * null.
     */
    public static SalaryRange getSalary(int idx) {
        for(SalaryRange s: SalaryRange.values()) {
            if(s.index == idx) {
                return s;
            }
        }
        return null;
    }
}
