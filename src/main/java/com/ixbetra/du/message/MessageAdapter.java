/*
 * Binds a list of per-contact latest messages to conversation rows: name and avatar from the
 * contact record, an unread badge, a send/read state label, a content preview and a short
 * timestamp. Each row bound in getView runs two database lookups through the DAOs created in the
 * constructor, so row cost grows with scrolling rather than with list size. The list is replaced
 * through setMessages, which also triggers the redraw; rows are recycled through the ViewHolder
 * stored in each view's tag.
 */
package com.ixbetra.du.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.chat.ChatManager;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecUserDao;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private static final Logger LOG = Logger.forClass(MessageAdapter.class);

    private Context context;

    private LayoutInflater inflater;

    /**
     * Backing list for every position-based method; it is never null after construction.
     */
    private List<DuMessage> messages;
    private ImageLoader imageLoader;

    private RecUserDao userDao;
    private DuMessageDao messageDao;

    public MessageAdapter(Context context, ImageLoader imageLoader) {
        this(context, null, imageLoader);
    }

    /**
     * A null list becomes a new empty ArrayList; a non-null list is kept by reference, not copied,
     * so the caller and the adapter share it.
     */
    public MessageAdapter(Context context, List<DuMessage> messages, ImageLoader imageLoader) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        if (messages == null) {
            this.messages = new ArrayList<DuMessage>();
        } else {
            this.messages = messages;
        }
        this.imageLoader = imageLoader;
        this.userDao = new RecUserDao(context);
        this.messageDao = new DuMessageDao(context);
    }

    /**
     * Copies the given contents into the adapter's own list rather than keeping the argument, so
     * later changes to the caller's list are not seen until the next call.
     */
    public void setMessages(List<DuMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public int getCount() {
        return messages.size();
    }

    public DuMessage getMessage(int position) {
        return messages.get(position);
    }

    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Ids are just positions, so they are not stable across reloads that reorder or remove rows.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered; otherwise the holder cached
        // in the tag avoids repeated findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.message_list_item, null);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.unreadView = (TextView) convertView.findViewById(R.id.tv_unread_msg_count);
            viewHolder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_msg);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DuMessage message = getMessage(position);
        if (message != null) {
            // Reset first because the view may be recycled; if the contact has no icon URL and a
            // sex other than 1 or 2, this default stays.
            viewHolder.avatarView.setImageResource(R.drawable.nearby_default_avatar);

            // The contact is looked up again for every bind; when none is found the name is
            // cleared so a recycled row does not keep the previous contact's name.
            RecUser recUser = userDao.findByUsers(message.selfId, message.userId);
            if (recUser != null) {
                if (!TextUtils.isEmpty(recUser.name)) {
                    viewHolder.nameView.setText(recUser.name);
                } else {
                    viewHolder.nameView.setText("");
                }

                //显示头像
                if (!TextUtils.isEmpty(recUser.iconUrl)) {
                    imageLoader.displayImage(recUser.iconUrl, viewHolder.avatarView);
                } else {
                    if (recUser.sex == 1) {
                        viewHolder.avatarView.setImageResource(R.drawable.nearby_avatar_male);
                    } else if (recUser.sex == 2) {
                        viewHolder.avatarView.setImageResource(R.drawable.nearby_avatar_female);
                    }
                }
            } else {
                viewHolder.nameView.setText("");
            }

            //显示未读消息的数量
            viewHolder.unreadView.setVisibility(View.GONE);
            // The badge was hidden just above and is shown only for a count above zero, e.g. 3
            // unread shows "3" while 0 leaves it gone on a recycled row.
            int unreadCount = messageDao.countUnread(message.selfId, message.userId);
            if (unreadCount > 0) {
                viewHolder.unreadView.setText(String.valueOf(unreadCount));
                viewHolder.unreadView.setVisibility(View.VISIBLE);
            }

            //显示消息状态
            if (message.isSend == 0) {
                // Received message (isSend 0): the label reflects isRead, with 0 meaning unread.
                if (message.isRead == 0) {
                    //接收到了未读消息
                    viewHolder.stateView.setText("未读");
                    viewHolder.stateView.setBackgroundResource(R.drawable.not_read_bg);
                } else {
                    //接收到了已读消息
                    viewHolder.stateView.setText("已读");
                    viewHolder.stateView.setBackgroundResource(R.drawable.already_sent_bg);
                }
            } else {
                // Sent message: state 0 is shown as a failed send; any other state counts as sent.
                if (message.state == 0) {
                    viewHolder.stateView.setText("发送失败");
                    viewHolder.stateView.setBackgroundResource(R.drawable.send_failed_bg);
                } else {
                    viewHolder.stateView.setText("已发送");
                    viewHolder.stateView.setBackgroundResource(R.drawable.already_sent_bg);
                }
            }
            // Reapplied after the background is set, because setting a background drawable can
            // replace the view's padding.
            viewHolder.stateView.setPadding(10, 0, 10, 0);

            // A message with a non-empty file URI shows the image placeholder text instead of its
            // content.
            if (!TextUtils.isEmpty(message.fileUri)) {
                viewHolder.contentView.setText("[图片]");
            } else {
                viewHolder.contentView.setText(ChatManager.formatContent(context, message.content));
            }

            //显示消息时间
            Calendar c = Calendar.getInstance();
            // Today's day-of-year and year are read before the same Calendar is moved to the
            // message time.
            int currentDay = c.get(Calendar.DAY_OF_YEAR);
            int currentYear = c.get(Calendar.YEAR);

            // createTime is in seconds, held as a long, so multiplying by 1000 can't overflow.
            c.setTimeInMillis(message.createTime * 1000);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int year = c.get(Calendar.YEAR);
            String time = "";
            // Other year gives year-month-day; same year and same day-of-year gives HH:mm, e.g.
            // 14:07; same year, other day gives month-day, e.g. 03-05. MONTH is zero-based, hence
            // the +1.
            if (year != currentYear) {
                time = String.format("%04d-%02d-%02d", year, c.get(Calendar.MONTH) + 1, day);
            } else {
                if (c.get(Calendar.DAY_OF_YEAR) == currentDay) {
                    int h = c.get(Calendar.HOUR_OF_DAY);
                    int m = c.get(Calendar.MINUTE);
                    time = String.format("%02d:%02d", h, m);
                } else {
                    time = String.format("%02d-%02d", c.get(Calendar.MONTH) + 1, day);
                }
            }
            viewHolder.timeView.setText(time);
        }
        return convertView;
    }

    /**
     * Holds the row's child views so a recycled row is rebound without searching the layout again.
     */
    static class ViewHolder {
        ImageView avatarView; // 头像
        TextView nameView; // 聊天对像的名字
        TextView unreadView; // 未读的消息数
        TextView stateView; // 消息的发送状态
        TextView contentView; // 消息内容
        TextView timeView; // 消息的最后出现时间
    }
}
