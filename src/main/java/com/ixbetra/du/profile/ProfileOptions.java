/*
 * Fixed choice lists for profile fields that have no enum: 56 ethnic groups, 29 industries and 9
 * blood types, in display order. Unlike the profile enums, these entries carry no separate index,
 * so an entry's array position is its only key. Reordering or inserting entries shifts every later
 * position. final fixes only the array references; the elements can still be overwritten by any
 * caller.
 */
package com.ixbetra.du.profile;

public final class ProfileOptions {

    public static final String[] ethnicities = new String[] {
            "汉族", "蒙古族", "满族", "朝鲜族", "赫哲族", "达斡尔族", "鄂温克族", "鄂伦春族", "回族",
            "东乡族", "土族", "撒拉族", "保安族", "裕固族", "维吾尔族", "哈萨克族", "柯尔克孜族",
            "锡伯族", "塔吉克族", "乌孜别克族", "俄罗斯族", "塔塔尔族", "藏族", "门巴族", "珞巴族",
            "羌族", "彝族", "白族", "哈尼族", "傣族", "僳僳族", "佤族", "拉祜族", "纳西族", "景颇族",
            "布朗族", "阿昌族", "普米族", "怒族", "德昂族", "独龙族", "基诺族", "苗族", "布依族",
            "侗族", "水族", "仡佬族", "壮族", "瑶族", "仫佬族", "毛南族", "京族", "土家族", "黎族",
            "畲族", "高山族"
    };

    /**
     * The first entry is the confidential choice, so real industries start at position 1.
     */
    public static final String[] industries = new String[] {
            "保密", "销售", "客户服务", "计算机/互联网", "通信/电子", "生产/制造", "物流/仓储",
            "商贸/采购", "人事/行政", "高级管理", "广告/市场", "传媒/艺术", "生物/制药", "医疗/护理",
            "金融/银行/保险", "建筑/房地产", "咨询/顾问", "法律", "财会/审计", "教育/科研",
            "服务业", "交通运输", "政府机构", "军人/警察", "农林牧渔", "自由职业", "在校学生",
            "待业", "其他行业"
    };

    /**
     * As with industries, position 0 is the confidential choice.
     */
    public static final String[] bloodTypes = new String[] {
            "保密", "A型", "B型", "AB型", "O型", "P型", "MNSSU型", "Rh阴性型", "其他"
    };
}
