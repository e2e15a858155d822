/*
 * Maps the drinking-frequency answer to a display label and a stored index from 1 to 4. The index
 * differs from the ordinal, which starts at 0.
 */
package com.ixbetra.du.profile;

/**
 * 饮酒频率
 */
public enum DrinkFrequency {

    NEVER("不喝", 1),
    SOCIAL_ONLY("社交时需要喝", 2),
    OCCASIONAL("有兴致时喝", 3),
    DAILY("每天都离不开酒", 4);

    private String name;
    private int index;

    DrinkFrequency(String name, int idx) {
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
     * Scans all four constants; an index outside 1 to 4 returns null, so callers must check for
     * null.
     */
    public static DrinkFrequency getDrink(int idx) {
        for(DrinkFrequency d: DrinkFrequency.values()) {
            if(d.index == idx) {
                return d;
            }
        }
        return null;
    }
}
