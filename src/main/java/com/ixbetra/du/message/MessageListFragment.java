/*
 * Shows the current user's conversations, one row per contact with that contact's latest message,
 * and keeps the title's unread total up to date. The adapter is built in onCreate and attached in
 * initViews; the list is then reloaded on every resume and on each refresh or message callback
 * from MessageNotifier. The fragment is registered with the notifier only between onResume and
 * onPause. Tapping a row opens the chat screen for that contact, and a long press offers to delete
 * the whole conversation.
 */
package com.ixbetra.du.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.chat.ChatActivity;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecUserDao;
import com.ixbetra.du.db.RecentTime;
import com.ixbetra.du.db.RecentTimeDao;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends BaseFragment implements MessageListener, CompletionListener {

    private static final Logger LOG = Logger.forClass(MessageListFragment.class);

    private ListView listView;
    private ProgressBar progressBar;
    private View emptyView;

    private DuMessageDao messageDao;
    private RecUserDao userDao;
    private MessageAdapter adapter;
    private List<DuMessage> messages;

    /**
     * 0 until showList first runs, then 1; it outlives the view, so a rebuilt view skips straight
     * to the list.
     */
    private int pageState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.messageDao = new DuMessageDao(getActivity());
        this.userDao = new RecUserDao(getActivity());
        ImageLoader imageLoader = getImageLoader();
        imageLoader.setDefaultImage(R.drawable.nearby_default_avatar);
        // The loader's default image is set before the adapter is created, which is the adapter
        // that uses it for avatars.
        this.adapter = new MessageAdapter(getActivity(), imageLoader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    /**
     * Views from initViews must already exist, because loadMessages ends in showList.
     * MessageNotifier.init() must have run, since getInstance returns null until then.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadMessages();

        MessageNotifier.getInstance().addRefreshListener(this);
        MessageNotifier.getInstance().addMessageListener(this);
    }

    /**
     * Unregistering here pairs with onResume, so callbacks reach this fragment only while it is
     * resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        MessageNotifier.getInstance().removeRefreshListener(this);
        MessageNotifier.getInstance().removeMessageListener(this);
    }

    private void initViews() {
        this.progressBar = findViewById(R.id.pb_progress);
        this.emptyView = findViewById(R.id.empty_view);
        ((TextView) this.emptyView).setText("暂无消息");

        this.listView = findViewById(R.id.lv_msg);
        this.listView.setEmptyView(emptyView);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnItemLongClickListener(itemLongClickListener);
        this.listView.setAdapter(adapter);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // Restores the saved page state onto fresh views: with state 1, the list is shown and the
        // spinner hidden at once.
        onStateChanged(pageState);
    }


    /**
     * Only state 1 has an action; state 0 leaves the layout as inflated.
     */
    private void onStateChanged(int newState) {
        switch (newState) {
            case 1:
                showList();
                break;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row position maps directly to the adapter index, since the list has no header
            // rows.
            DuMessage message = adapter.getMessage(position);
            RecUser recUser = userDao.findByUsers(message.selfId, message.userId);
            // The chat screen needs the contact's sex, name and icon URL, so a missing contact
            // record ends in a toast instead.
            if (recUser != null) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", message.userId);
                bundle.putInt("sex", recUser.sex);
                bundle.putString("userName", recUser.name);
                bundle.putString("urls", recUser.iconUrl);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                showToast("该用户已不存在", Toast.LENGTH_SHORT);
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {

            // The position is captured as final and the message is looked up again only when the
            // user confirms.
            new AlertDialog.Builder(getActivity())
                    .setTitle("删除")
                    .setMessage("删除该聊天？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DuMessage message = adapter.getMessage(position);
                            if (message != null) {
                                // The conversation's messages are removed first, then the contact
                                // record, then the list is reloaded so the row disappears.
                                messageDao.deleteConversation(message.selfId, message.userId);

                                userDao.deleteByUsers(message.selfId, message.userId);

                                loadMessages();

                                RecentTimeDao recentTimeDao = new RecentTimeDao(getActivity());
                                RecentTime rt = recentTimeDao.findByUserId(message.selfId);
                                // Stored in seconds, the same unit the adapter assumes for message
                                // createTime; a record is created when the user has none yet.
                                long nowTime = System.currentTimeMillis() / 1000;
                                if (rt == null) {
                                    rt = new RecentTime();
                                    rt.userId = message.selfId;
                                }
                                rt.time = nowTime;
                                recentTimeDao.save(rt);
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Returning true consumes the long press, so the ordinary click listener does not also
            // open the chat.
            return true;
        }
    };

    /**
     * The title carries the total unread count across all conversations, e.g. 4 unread gives the
     * title with (4); zero drops the count.
     */
    private void refreshTitle() {
        int userId = UserSession.getInstance().getUserOrDefault().userid;
        int totalUnread = messageDao.countUnreadBySelf(userId);
        if (totalUnread > 0) {
            setTitle(String.format("消息(%d)", totalUnread));
        } else {
            setTitle("消息");
        }
    }

    /**
     * Both notifier callbacks rebuild the whole list from the database; the message and sender
     * arguments are not used.
     */
    @Override
    public void onComplete() {
        loadMessages();
    }

    @Override
    public void onMessage(DuMessage message, String from) {
        loadMessages();
    }

    /**
     * The list is built in the order of the contacts returned for the current user, taking each
     * contact's latest message.
     */
    private void loadMessages() {
        int userId = UserSession.getInstance().getUserOrDefault().userid;

        List<RecUser> recUserList = userDao.findBySender(userId);
        // A null contact list leaves the adapter's current rows untouched, yet the list is still
        // shown and the title refreshed below.
        if(recUserList != null) {
            this.messages = new ArrayList<DuMessage>();

            for(RecUser recUser: recUserList) {
                // 一个联系人只显示一条最新消息
                DuMessage message = messageDao.findLatest(userId, recUser.recUserId);
                // Contacts without any stored message get no row.
                if(message != null) {
                    this.messages.add(message);
                }
            }

            adapter.setMessages(this.messages);
        }

        showList();

        refreshTitle();
    }

    /**
     * Marks the page as loaded so that a later initViews restores this state.
     */
    private void showList() {
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        pageState = 1;
    }
}
