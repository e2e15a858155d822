/*
 * Collects registration fields in one lazily created shared instance. getInstance creates it on
 * the first call and returns the same object until release() clears it; the next call then starts
 * over with the defaults sex 2 and marriage 1.
 */
package com.ixbetra.du.data.model;

/**
 * 用于记录注册信息
 */
public class RegisterInfo {
    private static RegisterInfo mInstance;

    public String nickname;
    public String avatarPath;
    public String iconurl;
    public String email;
    public String password;

    public String birthday; // 生日
    public int sex = 2; // 性别
    public int hasChildren; // 是否有小孩
    public int marriage = 1;

    private RegisterInfo() {}

    public static RegisterInfo getInstance() {
        if (mInstance == null) {
            mInstance = new RegisterInfo();
        }
        return mInstance;
    }

    public static void release() {
        mInstance = null;
    }
}
