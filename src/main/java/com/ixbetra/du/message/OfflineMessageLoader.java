/*
 * Fetches the session user's messages received while offline on a background task and stores them
 * locally, along with sender contacts and a last-fetch time. The fetch starts at the later of two
 * times: the stored last-fetch time (or one week ago when none exists) and the creation time of
 * the message found by findLatestBySelf. On the UI thread, the last-fetch time is saved first,
 * then each message with its sender contact, and one refresh notice goes out if any message was
 * stored. load cancels any running task before starting another, so only one task runs at a time.
 */
package com.ixbetra.du.message;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.OfflineMessage;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecentTime;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUserDao;
import com.ixbetra.du.db.RecentTimeDao;
import com.ixbetra.du.log.Logger;

import java.util.List;

/**
 * 离线消息加载器, 使用async task实现.
 */
public class OfflineMessageLoader {

    private static final Logger log = Logger.forClass(OfflineMessageLoader.class);

    private LoadOfflineMessagesTask loadTask;
    private DuMessageDao messageDao;
    private RecUserDao userDao;
    private RecentTimeDao recentTimeDao;

    public OfflineMessageLoader(Context context) {
        messageDao = new DuMessageDao(context);
        userDao = new RecUserDao(context);
        recentTimeDao = new RecentTimeDao(context);
    }

    /**
     * Each call replaces the running task; every task this loader starts shares the same DAOs.
     */
    public void load() {
        log.info("load offline message.");
        cancelLoad();
        loadTask = new LoadOfflineMessagesTask(messageDao, userDao, recentTimeDao);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute();
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * 异步加载任务.
     */
    private static class LoadOfflineMessagesTask extends AsyncTask<Void, Void, List<OfflineMessage>> {

        private DuMessageDao messageDao;
        private RecUserDao userDao;
        private RecentTimeDao recentTimeDao;
        /**
         * Read in the background and saved in onPostExecute; it stays null when no session exists.
         */
        private RecentTime recentTime;

        public LoadOfflineMessagesTask(DuMessageDao messageDao, RecUserDao userDao, RecentTimeDao recentTimeDao) {
            this.messageDao = messageDao;
            this.userDao = userDao;
            this.recentTimeDao = recentTimeDao;
        }

        @Override
        protected List<OfflineMessage> doInBackground(Void... params) {
            return loadOfflineMessages(params);
        }

        @Override
        protected void onPostExecute(List<OfflineMessage> messages) {
            saveMessages(messages);
        }

        /**
         * Load offline messages from service.
         */
        protected List<OfflineMessage> loadOfflineMessages(Void... params) {
            List<OfflineMessage> messages = null;
            if (UserSession.getInstance().getUserOrDefault() != null) {
                int userId = UserSession.getInstance().getUserOrDefault().userid;
                DuMessage latest = messageDao.findLatestBySelf(userId);
                recentTime = recentTimeDao.findByUserId(userId);
                // Times are in seconds, matching the message times compared below.
                long currentTime = System.currentTimeMillis() / 1000L;
                // 默认取一周内的消息 (秒)
                long time = currentTime - 604800L;
                // Without a stored record, the window starts a week back; for example, a current
                // time of 1,000,000 gives 395,200.
                if (recentTime != null) {
                    time = recentTime.time;
                } else {
                    recentTime = new RecentTime();
                    recentTime.userId = userId;
                }
                // The stored time becomes now once the fetched messages are saved.
                recentTime.time = currentTime;
                // The later of the stored time and the newest stored own message is used. For
                // example, stored 1000 and latest message 1200 means the fetch starts at 1200.
                if (latest != null && latest.createTime > time) {
                    time = latest.createTime;
                }
                messages = ApiClient.getInstance().getOfflineMessages(time, userId);
            }
            // A null list, which includes the no-session case, makes saveMessages store nothing.
            return messages;
        }

        protected void saveMessages(List<OfflineMessage> messages) {
            log.debug("onPostExecute");
            // A list that is non-null but empty still saves the new fetch time, so the next load
            // starts from now; a null list leaves the old time in place.
            if (!isCancelled() && messages != null) {
                recentTimeDao.save(recentTime);
                int size = messages.size();
                // Listeners get a single refresh after the whole batch, and none when the list is
                // empty.
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        OfflineMessage message = messages.get(i);
                        saveUser(message);

                        // 判断是否显示时间戳
                        boolean showTime = true;
                        // 有上一条消息时, 要大于2分钟才显示
                        DuMessage prevMsg = messageDao.findLatest(message.receiverUserid, message.senderUserid);
                        // The time is shown when the gap to the latest stored message between
                        // these two users exceeds 120 seconds; for example, 1,300 after 1,200 is a
                        // gap of 100, so the time is hidden. With no earlier message, the time is
                        // shown.
                        if (prevMsg != null) {
                            showTime = (message.timestamp - prevMsg.createTime) > 120L;
                        }
                        DuMessage aMessage = new DuMessage();
                        aMessage.state = 1;
                        aMessage.isSend = 0;
                        // The message is stored with the receiver as self and the sender as the
                        // other user, the same pairing saveUser uses to key the contact.
                        aMessage.selfId = message.receiverUserid;
                        aMessage.userId = message.senderUserid;
                        aMessage.content = message.getContent();
                        aMessage.fileUri = message.file;
                        aMessage.createTime = message.timestamp;
                        aMessage.showTime = showTime ? 1 : 0;
                        aMessage.isRead = 0;
                        messageDao.save(aMessage);
                    }
                    // 通知页面刷新
                    MessageNotifier.getInstance().notifyRefresh();
                }
            }
        }

        private void saveUser(OfflineMessage aMessage) {
            // The contact is keyed by receiver, then sender. A new contact takes its sex and name
            // from the message, while an existing contact keeps its own.
            RecUser recUser = userDao.findByUsers(aMessage.receiverUserid, aMessage.senderUserid);
            if (recUser == null) {
                recUser = new RecUser();
                recUser.sendUserId = aMessage.receiverUserid;
                recUser.recUserId = aMessage.senderUserid;
                recUser.sex = aMessage.sex;
                recUser.name = aMessage.getSender();
            }
            // 并且使用离线消息中的头像地址
            recUser.iconUrl = aMessage.logo;
            // The icon address is overwritten from every message, whether the contact is new or
            // not, before the contact is saved.
            userDao.save(recUser);
        }
    }

}
