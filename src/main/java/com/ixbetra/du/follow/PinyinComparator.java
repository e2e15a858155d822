/*
 * Orders sort models by their sort letters. Equal letters tie, "@" sorts before everything and "#"
 * after everything, and other letters compare as strings, so "A" comes before "B", which comes
 * before "#".
 */
package com.ixbetra.du.follow;

import com.ixbetra.du.data.model.SortModel;

import java.util.Comparator;

/**
 * 拼音比较器. 按顺序以A~Z进行排列
 */
public class PinyinComparator implements Comparator<SortModel> {

    public int compare(SortModel a, SortModel b) {
        // 按a-z顺序
        if (a.getSortLetters().equals(b.getSortLetters())) {
            return 0;
        } else if (a.getSortLetters().equals("@") || b.getSortLetters().equals("#")) {
            return -1;
        } else if (a.getSortLetters().equals("#") || b.getSortLetters().equals("@")) {
            return 1;
        } else {
            return a.getSortLetters().compareTo(b.getSortLetters());
        }
    }

}
