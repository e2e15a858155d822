package com.ixbetra.du.self.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbetra.du.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one string per row. The given list is kept by reference, not copied.
 */
public class TextListAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;

    public TextListAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0.
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<String>();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.text_item, null);
        }
        String text = getItemText(position);
        // The cast requires text_item's root to be a TextView. A null item leaves a recycled row's
        // old text.
        if (text != null) {
            ((TextView) view).setText(text);
        }
        return view;
    }
}
