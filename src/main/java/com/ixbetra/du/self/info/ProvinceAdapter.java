/*
 * Supplies Province rows to a list view, showing each entry's province field in a text_item row.
 * Positions serve as item IDs.
 */
package com.ixbetra.du.self.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.db.Province;

import java.util.List;

public class ProvinceAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<Province> items;

  public ProvinceAdapter(final Context context, final List<Province> items) {
    // Stored exactly as given, with no empty-list fallback; getCount calls size on it, so callers
    // must pass a list.
    this.items = items;
    inflater = LayoutInflater.from(context);
  }

  @Override public int getCount() {
    return items.size();
  }

  public Province getItemAt(int position) {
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
    Province item = getItemAt(position);
    // A null entry leaves a recycled row showing its old text.
    if (item != null) {
      ((TextView) view).setText(item.province);
    }
    return view;
  }
}
