/*
 * Turns text into pinyin one char at a time. Each char goes to pinyin4j with a shared format:
 * lower case, no tones, and ü written as v. The first reading is appended, and a char with no
 * reading is copied unchanged. The single instance is built eagerly, and its format is set once in
 * the constructor and only read afterwards.
 */
package com.ixbetra.du.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in lower-case pinyin without tones; other characters stay as they are.
 */
public class CharacterParser {

    private static final CharacterParser instance = new CharacterParser();

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return instance;
    }

    public String getSpelling(String text) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-16 units, so the two halves of a surrogate pair have no reading and are
        // copied as they are; a null text throws.
        for (char c : text.toCharArray()) {
            String[] spellings = null;
            try {
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                spellings = null;
            }
            // A char with several readings gives only the first one pinyin4j lists; null or an
            // empty array (for example a Latin letter or digit) falls back to the char itself.
            if (spellings != null && spellings.length > 0) {
                sb.append(spellings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
