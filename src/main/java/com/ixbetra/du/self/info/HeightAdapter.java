/*
 * Shows a list of heights in centimetres, one text_item row per value. Values at either end are
 * shown as open-ended labels instead of numbers, so the list's first and last entries can stand
 * for "below" and "above". The caller's list is stored by reference and a null list becomes an
 * empty one.
 */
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

public class HeightAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<Integer> items;

  public HeightAdapter(final Context context, final List<Integer> items) {
    inflater = LayoutInflater.from(context);
    if (items != null) {
      this.items = items;
    } else {
      this.items = new ArrayList<Integer>();
    }
  }

  @Override public int getCount() {
    return items.size();
  }

  public Integer getItemAt(int position) {
    return items.get(position);
  }

  @Override public Object getItem(int position) {
    return getItemAt(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // A new row is inflated only when no recycled view is given; the cast below requires a
      // TextView root.
      view = inflater.inflate(R.layout.text_item, null);
    }
    Integer item = getItemAt(position);
    // With a list running from 139 to 201, 139 shows the below-140 label, 201 shows the above-200
    // label, and 170 shows "170cm"; the value saved is still the raw number.
    if (item <= 139) {
      ((TextView) view).setText("少于140cm");
    } else if (item >= 201) {
      ((TextView) view).setText("大于200cm");
    } else {
      ((TextView) view).setText(item + "cm");
    }
    return view;
  }
}
