/*
 * Shows a list of integers as plain numbers, one text_item row each. Unlike the other adapters
 * here, its contents can be replaced after creation through setItems, which refreshes the list
 * view.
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

public class IntegerListAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<Integer> items;

  public IntegerListAdapter(final Context context, final List<Integer> items) {
    inflater = LayoutInflater.from(context);
    if (items != null) {
      this.items = items;
    } else {
      this.items = new ArrayList<Integer>();
    }
  }

  /**
   * Clears and refills the stored list in place rather than swapping it, so when the constructor
   * was given the caller's list, that list is emptied and refilled too.
   */
  public void setItems(final List<Integer> items) {
    this.items.clear();
    this.items.addAll(items);
    // Tells the attached list view to redraw with the new count and values.
    notifyDataSetChanged();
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
      view = inflater.inflate(R.layout.text_item, null);
    }
    Integer item = getItemAt(position);
    ((TextView) view).setText(String.valueOf(item));
    return view;
  }
}
