/*
 * Turns a list of sort models into rows that show an avatar, a name, a sex-and-age badge, the
 * marriage status and a signature, and maps first letters to positions for section indexing. The
 * adapter keeps its own list: setItems empties it and copies the given models in, and removeItem
 * drops one; both notify the list of the change. Rows reuse their views through a holder stored as
 * the view tag.
 */
package com.ixbetra.du.follow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.data.model.SortModel;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的关注和我的粉丝列表适配器.
 */
public class FollowAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * The list of shown models; the positions passed to getModel index it directly.
     */
    private List<SortModel> items;
    // 图片加载器
    private ImageLoader imageLoader;
    private Resources resources;
    private LayoutInflater inflater;

    public FollowAdapter(Context context, ImageLoader imageLoader) {
        this(context, null, imageLoader);
    }

    /**
     * A given list becomes the backing list itself; null gives a new empty list.
     */
    public FollowAdapter(Context context, List<SortModel> objects, ImageLoader imageLoader) {
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        if (objects == null) {
            items = new ArrayList<SortModel>();
        } else {
            this.items = objects;
        }
    }

    ///// 公共方法 /////

    public void setItems(List<SortModel> items) {
        // Clearing first makes the call replace rather than append; for example, with three items
        // shown and two given, two remain.
        this.items.clear();
        this.items.addAll(items);
        // 刷新数据显示
        notifyDataSetChanged();
    }

    public void removeItem(SortModel sortModel) {
        // A model that is not in the list is ignored and causes no redraw.
        if (items.contains(sortModel)) {
            items.remove(sortModel);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A row is inflated only when there is nothing to recycle; otherwise its holder is read
        // back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // 使用自定义的layout Id
            convertView = inflater.inflate(R.layout.follow_list_item, null);

            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.sexAgeText = (TextView) convertView.findViewById(R.id.tv_sex_age);
            viewHolder.marriageText = (TextView) convertView.findViewById(R.id.tv_marriage);
            viewHolder.signatureText = (TextView) convertView.findViewById(R.id.tv_signature);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SortModel model = getModel(position);
        if (model != null) {
            User user = model.getUser();
            if (user != null) {
                // The placeholder is set first so a recycled row does not show the previous
                // user's avatar.
                viewHolder.avatar.setImageResource(R.drawable.nearby_default_avatar);
                // The remote icon comes first; without one, sex 1 or 2 picks a matching default
                // avatar, and any other value keeps the placeholder.
                if (!TextUtils.isEmpty(user.iconurl)) {
                    imageLoader.displayImage(user.iconurl, viewHolder.avatar);
                } else if (user.sex == 1) {
                    viewHolder.avatar.setImageResource(R.drawable.nearby_avatar_male);
                } else if (user.sex == 2) {
                    viewHolder.avatar.setImageResource(R.drawable.nearby_avatar_female);
                }

                // The name is preferred and the nickname is used when the name is empty, the same
                // choice that sorting makes.
                if (!TextUtils.isEmpty(user.getName())) {
                    viewHolder.nameText.setText(user.getName());
                } else {
                    viewHolder.nameText.setText(user.getNickname());
                }

                int bgResId = 0, drawableLeftId = 0;
                // Only sex 1 gets the male badge; every other value, including an unset one, gets
                // the female badge.
                if (user.sex == 1) {
                    // 男
                    bgResId = R.drawable.male_bg;
                    drawableLeftId = R.drawable.male_icon;
                } else {
                    // 女和未返回
                    bgResId = R.drawable.female_bg;
                    drawableLeftId = R.drawable.female_icon;
                }
                // 背景图
                viewHolder.sexAgeText.setBackgroundResource(bgResId);
                // The padding is set again after the background, because a background with padding
                // of its own can change it.
                viewHolder.sexAgeText.setPadding(resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding), 0, resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding), 0);
                // 文本
                viewHolder.sexAgeText.setText(String.valueOf(user.age));
                // 加上图标
                Drawable drawableLeft = resources.getDrawable(drawableLeftId);
                // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
                // drawable's own size.
                drawableLeft.setBounds(0, 0, drawableLeft.getIntrinsicWidth(), drawableLeft.getIntrinsicHeight());
                viewHolder.sexAgeText.setCompoundDrawables(drawableLeft, null, null, null);

                // 婚姻修饰符
                viewHolder.marriageText.setText(getMarriageText(user.marriageStatus));

                String signature = user.getDesc();
                // An empty signature shows the default text, so a recycled row never keeps the
                // previous user's signature.
                if (!TextUtils.isEmpty(signature)) {
                    viewHolder.signatureText.setText(signature);
                } else {
                    viewHolder.signatureText.setText(resources.getString(R.string.default_inner_soliloquy));
                }
            }
        }

        return convertView;
    }

    /**
     * Status 1, 2 and 3 map to their own labels, and 0 or any unknown value maps to the
     * keep-secret label; the label is then wrapped in brackets, so status 1 gives the divorced
     * label inside "[" and "]".
     */
    private String getMarriageText(int marriage) {
        String marriageText;
        switch (marriage) {
            // 离异
            case 1:
                marriageText = resources.getString(R.string.divorced);
                break;
            // 丧偶
            case 2:
                marriageText = resources.getString(R.string.widowed);
                break;
            // 其他
            case 3:
                marriageText = resources.getString(R.string.other);
                break;
            case 0:
            default:
                marriageText = resources.getString(R.string.keep_secret);
                break;
        }
        return String.format("[%s]", marriageText);
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section number is the character code of the model's first sort letter; for example,
        // "B" gives 66.
        return items.get(position).getSortLetters().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans for the first model whose upper-case letter equals the section code and returns -1
        // when none matches. For sorted items this is where that letter's group starts.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = items.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section objects are provided; only the two position lookups carry data.
        return null;
    }

    public SortModel getModel(int position) {
        // A position outside the list throws, as List.get does.
        return items.get(position);
    }

    /**
     * Caches a row's child views so that getView does not look them up again on reuse.
     */
    static final class ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView sexAgeText;
        TextView marriageText;
        TextView signatureText;
    }

}
