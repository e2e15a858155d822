/*
 * Maps the education answer to a display label and a stored index from 1 to 12 that follows
 * declaration order. The index, not the ordinal, is the value to persist, since reordering
 * constants would change ordinals.
 */
package com.ixbetra.du.profile;

/**
 * 文化程度
 */
public enum EducationLevel {

    PRIMARY("小学", 1),
    JUNIOR_HIGH("初中", 2),
    HIGH_SCHOOL("高中", 3),
    JUNIOR_COLLEGE("大专", 4),
    ASSOCIATE("函授", 5),
    BACHELOR("本科", 6),
    MASTER("硕士", 7),
    DOCTORATE("博士", 8),
    POST_DOCTORATE("博士后", 9),
    VOCATIONAL_HIGH("职中", 10),
    VOCATIONAL_COLLEGE("职高", 11),
    OTHER_EDUCATION("其他", 12);

    private String name;
    private int index;

    EducationLevel(String name, int idx) {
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
     * Linear search, e.g. getEducation(10) returns VOCATIONAL_HIGH and getEducation(13) returns
     * null.
     */
    public static EducationLevel getEducation(int idx) {
        for(EducationLevel e: EducationLevel.values()) {
            if(e.index == idx) {
                return e;
            }
        }

        return null;
    }
}
