/*
 * Backs a photo-picker grid of up to four cells. The cells hold the chosen bitmaps and, while
 * there is room, one trailing null slot that getView draws as the add button. addBitmap drops that
 * placeholder, appends the new bitmap, and adds the placeholder back only if fewer than four cells
 * remain.
 */
package com.ixbetra.du.self.dynamic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixbetra.du.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片Grid Adapter
 * 
 */
public class PicGridAdapter extends BaseAdapter {

    /** View布局器 */
    private LayoutInflater inflater;
    /**
     * Holds at most four entries, with at most one null, and the null is always last. It starts as
     * a single null, so an empty grid shows just the add button.
     */
    private List<Bitmap> bitmaps;

    /**
     * 初始化一个新创建的PicGridAdapter对象
     * 
     * @param context Context
     **/
    public PicGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        bitmaps = new ArrayList<Bitmap>();
        bitmaps.add(null);
    }

    /**
     * 增加一个选中的图片
     * 
     * @param bitmap 选中的图片
     */
    public void addBitmap(Bitmap bitmap) {
        // Trace: [null] becomes [] and then [b1, null]. With [b1, b2, b3, null], the null is
        // dropped and b4 makes four, so no placeholder returns. Once four bitmaps are held, the
        // call changes nothing.
        int pos = bitmaps.size() - 1;
        if (bitmaps.get(pos) == null) {
            bitmaps.remove(pos);
        }
        if (getCount() < 4) {
            bitmaps.add(bitmap);

            if (getCount() < 4) {
                bitmaps.add(null);
            }
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return getBitmap(position);
    }
    
    /**
     * 获取指定Position选择项
     * 
     * @param position Position
     * @return 选中项(Bitmap)
     */
    public Bitmap getBitmap(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates the cell and caches its image view in a holder only for a new row. Recycled
        // rows reuse the holder from their tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.release_dynamic_pic_item, null);
            holder.picView = (ImageView) convertView.findViewById(R.id.iv_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bitmap bitmap = getBitmap(position);
        // A null entry is the placeholder cell and shows the add icon.
        if (bitmap != null) {
            holder.picView.setImageBitmap(bitmap);
        } else {
            holder.picView.setImageResource(R.drawable.release_dynamic_add);
        }
        return convertView;
    }
    
    static class ViewHolder {

        ImageView picView; // 照片预览视图

    }
}
