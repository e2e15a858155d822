/*
 * Data holder for one posted entry with its author details and its replies. The nickname, name and
 * content fields are private and are read only through getters that pass them through
 * MiscUtils.decodeUrl; the remaining fields are public and read directly. toString prints the raw
 * stored nickname and content, not the getter results, so its text can differ from what the
 * getters return.
 */
package com.ixbetra.du.data.model;

import com.ixbetra.du.pinyin.MiscUtils;

import java.util.List;

public class Dynamic {

    public String feedsId;
    public int userid;
    private String nickname;
    private String name;
    private String content;
    public String imguri;
    public String iconurl;
    public String location;
    public long createtime;
    public String phonetype;
    public int age;
    public int marriageStatus;
    public int sex;
    public List<Reply> replys;

    public String getName() {
        return MiscUtils.decodeUrl(name);
    }

    public String getNickName() {
        return MiscUtils.decodeUrl(nickname);
    }

    public String getContent() {
        return MiscUtils.decodeUrl(content);
    }

    @Override
    public String toString() {
        return "Dynamic [feedsId=" + feedsId + ", userid=" + userid + ", nickname="
                + nickname + ", phonetype=" + phonetype + ", content=" + content
                + ", location=" + location + ", imguri=" + imguri + ", createtime="
                + createtime + "]";
    }
}
