/*
 * Shows a list of strings as-is, one text_item row each; BloodTypeFragment uses it for the blood
 * type options. The caller's list is stored by reference and a null list becomes an empty one.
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

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<String> items;

  public StringListAdapter(final Context context, final List<String> items) {
    inflater = LayoutInflater.from(context);
    if (items != null) {
      this.items = items;
    } else {
      this.items = new ArrayList<String>();
    }
  }

  @Override public int getCount() {
    return items.size();
  }

  public String getItemAt(int position) {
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
    String item = getItemAt(position);
    // A null entry leaves a recycled row showing its old text.
    if (item != null) {
      ((TextView) view).setText(item);
    }
    return view;
  }
}
