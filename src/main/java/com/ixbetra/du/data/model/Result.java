/*
 * Holds a reply's code and message plus optional fields such as users, a URL and a timestamp.
 */
package com.ixbetra.du.data.model;

/**
 * 内容返回
 */
public class Result {
    public int code;
    public String msg;
    public String isBlack;
    public String isFollow;
    public boolean isExist;
    public User user;
    public User userinfo;

    public String url;
    public long timestamp;
}
