/*
 * Provides message queries scoped by self_id, alone or paired with user_id. save inserts while the
 * id is still -1 and updates otherwise. Newest-first orderings sort by create_time and, in most of
 * them, break ties with the higher _id.
 */
package com.ixbetra.du.db;

import android.content.Context;

import java.util.List;

public class DuMessageDao extends BaseDao<DuMessage> {
    public DuMessageDao(Context context) {
        super(context, DuMessage.class);
    }

    public void save(DuMessage duMsg) {
        if (duMsg.isNewRecord()) {
            this.insert(duMsg);
        } else {
            this.update(duMsg);
        }
    }

    /**
     * Removes every message of the pair and returns how many rows were removed.
     */
    public int deleteConversation(int selfId, int userId) {
        return delete("self_id=? and user_id=?", new String[]{String.valueOf(selfId), String.valueOf(userId)});
    }

    /**
     * Returns null when no row has this _id.
     */
    public DuMessage findById(long id) {
        return this.findBy("_id", String.valueOf(id));
    }

    public List<DuMessage> findRecentMessages(int selfId, int userId, long createTime) {
        // Pages backwards: at most 15 messages older than createTime, newest first. Pass the
        // oldest shown create_time to load the next page. The LIMIT is written into orderBy
        // because query has no limit parameter.
        return this.query("self_id=? and user_id=? and create_time<?",
                new String[]{String.valueOf(selfId), String.valueOf(userId),
                        String.valueOf(createTime)}, null, null, "`create_time` DESC, `_id` DESC limit 0, 15");
    }

    /**
     * Returns the newest message of the pair, or null when the conversation is empty.
     */
    public DuMessage findLatest(int selfId, int userId) {
        return this.findFirst("self_id=? and user_id=?",
                new String[]{String.valueOf(selfId), String.valueOf(userId)}, "`create_time` DESC, `_id` DESC");
    }

    /**
     * Searches every conversation of selfId; with no _id tiebreak, messages with equal create_time
     * values have no defined winner.
     */
    public DuMessage findLatestBySelf(int selfId) {
        return this.findFirst("self_id=?",
                new String[]{String.valueOf(selfId)}, "`create_time` DESC");
    }

    /**
     * Counts rows of the pair with both flags 0.
     */
    public int countUnread(int selfId, int userId) {
        return this.count("self_id=? and user_id=? and is_send=? and is_read=?",
                new String[]{String.valueOf(selfId), String.valueOf(userId),
                        "0", "0"});
    }

    /**
     * Gives the same count taken over every user_id for this selfId.
     */
    public int countUnreadBySelf(int selfId) {
        return this.count("self_id=? and is_send=? and is_read=?",
                new String[]{String.valueOf(selfId),
                        "0", "0"});
    }
}
