/*
 * Supplies HousingStatus items to a list view, one text_item row per entry showing getName(). The
 * caller's list is stored by reference, so changes to it appear after notifyDataSetChanged; a null
 * list becomes an empty one. Item IDs are positions.
 */
package com.ixbetra.du.self.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.profile.HousingStatus;

import java.util.ArrayList;
import java.util.List;

public class HousingStatusAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<HousingStatus> items;

  public HousingStatusAdapter(final Context context, final List<HousingStatus> items) {
    inflater = LayoutInflater.from(context);
    if (items != null) {
      this.items = items;
    } else {
      this.items = new ArrayList<HousingStatus>();
    }
  }

  @Override public int getCount() {
    return items.size();
  }

  public HousingStatus getItemAt(int position) {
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
    HousingStatus item = getItemAt(position);
    // A null entry leaves a recycled row showing its old text.
    if (item != null) {
      ((TextView) view).setText(item.getName());
    }
    return view;
  }
}
