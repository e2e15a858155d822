/*
 * Data holder for one reply to a posted entry, keyed by feedsid and two user ids. The fields are
 * public, but the getters pass both nicknames and content through MiscUtils.decodeUrl.
 */
package com.ixbetra.du.data.model;

import com.ixbetra.du.pinyin.MiscUtils;

/**
 * 动态回复
 */
public class Reply {

    public String feedsid;
    public int r_userid;
    public String r_nickname;
    public int s_userid;
    public String s_nickname;
    public String content;
    public String modifytime;
    public int isZan;
    public String iconurl;

    public String getSNickname() {
        return MiscUtils.decodeUrl(s_nickname);
    }

    public String getRNickname() {
        return MiscUtils.decodeUrl(r_nickname);
    }

    public String getContent() {
        return MiscUtils.decodeUrl(content);
    }
}
