/*
 * Holds the logged-in User in a process-wide instance that exists only between create() and
 * release(); getInstance returns null outside that window. getUserOrDefault falls back to the User
 * from PrefsStore when no user has been set.
 */
package com.ixbetra.du.data;

import com.ixbetra.du.data.model.User;
import com.ixbetra.du.pinyin.PrefsStore;

/**
 * 用户会话管理类
 */
public class UserSession {
    private static UserSession instance = null;
    private User user;

    private UserSession() {

    }

    public static void create() {
        instance = new UserSession();
    }

    public static void release() {
        instance = null;
    }

    public static UserSession getInstance() {
        return instance;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUserOrDefault() {
        if (user == null) {
            return PrefsStore.getInstance().getUser();
        }
        return user;
    }

    public User getUser() {
        return user;
    }
}
