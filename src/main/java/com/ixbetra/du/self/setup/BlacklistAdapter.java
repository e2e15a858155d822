/*
 * Turns a list of blacklisted users into list rows showing avatar, name, a sex-and-age badge,
 * marriage label and description. Rows are recycled through a ViewHolder stored in the view tag.
 * The fragment calls replaceUsers after each load and removeUser after a successful delete; both
 * notify the list so it redraws. Avatars with a URL go through the shared ImageLoader, and the
 * others use built-in drawables chosen by sex.
 */
package com.ixbetra.du.self.setup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BlacklistAdapter extends BaseAdapter {
    
    private Resources resources;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    
    /**
     * The list is used as passed in, not copied, so replaceUsers and removeUser change the
     * caller's list as well. A null list gets a fresh ArrayList instead.
     */
    private List<User> users;

    public BlacklistAdapter(Context context, ImageLoader imageLoader) {
        this(context, null, imageLoader);
    }
    
    public BlacklistAdapter(Context context, List<User> users, ImageLoader imageLoader) {
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        if (users == null) {
            this.users = new ArrayList<User>();
        }
        else {
            this.users = users;
        }
    }
    
    /**
     * The list is cleared and refilled in place so the adapter keeps the same list object. The
     * argument must not be null, because addAll(null) throws.
     */
    public void replaceUsers(List<User> users) {
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }
    
    public void removeUser(User user) {
        // The check relies on User.equals. If no matching user is found, nothing is removed and
        // the list is not redrawn.
        if (users.contains(user)) {
            users.remove(user);
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return users.size();
    }
    
    @Override
    public Object getItem(int position) {
        return getUser(position);
    }
    
    public User getUser(int position) {
        return users.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is simply the row position, so ids shift after a removal.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with no parent, so it is built from the layout alone and then
            // reused through the holder tag.
            convertView = inflater.inflate(R.layout.blacklist_item, null);
            holder.avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
            holder.name = (TextView)convertView.findViewById(R.id.tv_name);
            holder.sexAge = (TextView)convertView.findViewById(R.id.tv_sex_age);
            holder.marriage = (TextView)convertView.findViewById(R.id.tv_marriage);
            holder.desc = (TextView)convertView.findViewById(R.id.tv_desc);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        final User user = getUser(position);
        // When the list holds a null user, the row keeps whatever a recycled view last showed.
        if (user != null) {
            // Placeholder first, so a recycled row does not show the previous user's picture.
            holder.avatar.setImageResource(R.drawable.nearby_default_avatar);
            // A non-empty URL hands the image to the loader; otherwise sex 1 shows the male
            // avatar, sex 2 the female one, and any other value keeps the default placeholder.
            if (!TextUtils.isEmpty(user.iconurl)) {
                imageLoader.displayImage(user.iconurl, holder.avatar);
            }
            else if (user.sex == 1) {
                holder.avatar.setImageResource(R.drawable.nearby_avatar_male);
            }
            else if (user.sex == 2) {
                holder.avatar.setImageResource(R.drawable.nearby_avatar_female);
            }
            // The name falls back to the nickname when getName() is empty.
            if (!TextUtils.isEmpty(user.getName())) {
                holder.name.setText(user.getName());
            }
            else {
                holder.name.setText(user.getNickname());
            }
            int sexBgRes;
            int sexIconRes;
            // Only sex 1 gets the male badge; 0, 2 or any other value gets the female one.
            if (user.sex == 1) {
                sexBgRes = R.drawable.male_bg;
                sexIconRes = R.drawable.male_icon;
            }
            else {
                sexBgRes = R.drawable.female_bg;
                sexIconRes = R.drawable.female_icon;
            }
            holder.sexAge.setBackgroundResource(sexBgRes);
            // Padding is set after the background because setting a background drawable can
            // replace the view's padding. The same dimension is used on the left and right.
            holder.sexAge.setPadding(resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding), 0, resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding), 0);
            holder.sexAge.setText(String.valueOf(user.age));
            final Drawable drawable = resources.getDrawable(sexIconRes);
            // setCompoundDrawables draws nothing unless bounds are set, so the icon is given its
            // intrinsic size here.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            holder.sexAge.setCompoundDrawables(drawable, null, null, null);
            
            holder.marriage.setText(getMarriageLabel(user.marriageStatus));
            
            final String desc = user.getDesc();
            if (!TextUtils.isEmpty(desc)) {
                holder.desc.setText(desc);
            }
            else {
                // When the description is empty, the default soliloquy text is shown instead.
                holder.desc.setText(resources.getString(R.string.default_inner_soliloquy));
            }
        }
        
        return convertView;
    }
    
    private String getMarriageLabel(int marriageStatus) {
        final String label;
        // Status 1 maps to divorced, 2 to widowed and 3 to other; every remaining value, including
        // 0, falls to keep_secret.
        switch (marriageStatus) {
        case 1:
            label = resources.getString(R.string.divorced);
            break;
        case 2:
            label = resources.getString(R.string.widowed);
            break;
        case 3:
            label = resources.getString(R.string.other);
            break;
        default:
            label = resources.getString(R.string.keep_secret);
            break;
        }
        // The label is wrapped in brackets; for example, status 2 becomes "[" + widowed + "]".
        return String.format("[%s]", label);
    }
    
    /**
     * Caches a row's child views so getView does not call findViewById again for recycled rows.
     */
    static final class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView sexAge;
        TextView marriage;
        TextView desc;
    }
    
}
