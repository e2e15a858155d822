/*
 * Pairs a numeric code with a list of OfflineMessage entries.
 */
package com.ixbetra.du.data.model;

import java.util.List;

public class OfflineMessageList {

    public int code;
    public List<OfflineMessage> msglist;
}
