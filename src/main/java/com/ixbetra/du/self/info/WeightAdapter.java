/*
 * Shows weights in kilograms, one text_item row per value. ModifyWeightFragment fills it with 39
 * through 101, and the two end values are shown as open-ended labels rather than numbers. The
 * caller's list is stored by reference and a null list becomes an empty one.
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

public class WeightAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<Integer> items;

  public WeightAdapter(final Context context, final List<Integer> items) {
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
    // With the list 39 to 101, 39 shows the below-40 label, 101 shows the above-100 label, and 65
    // shows "65kg".
    if (item <= 39) {
      ((TextView) view).setText("少于40kg");
    } else if (item >= 101) {
      ((TextView) view).setText("大于100kg");
    } else {
      ((TextView) view).setText(item + "kg");
    }
    return view;
  }
}
