/*
 * Drop-down suggestions for an email field: for the typed text it offers that text completed with
 * each known domain suffix. The filter's performFiltering runs on a background thread and reads a
 * copy of the suffix list taken on first use. publishResults then swaps the displayed list on the
 * UI thread. Rows are plain TextViews inflated from dropdown_list_item.
 */
package com.ixbetra.du.register;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixbetra.du.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 注册：登录信息-邮箱地址适配器
 */
public class EmailSuggestAdapter extends BaseAdapter
		implements Filterable {
	
	private LayoutInflater inflater;
	// 当前显示数据
	private List<CharSequence> items;
	// 原始数据快照
	private List<CharSequence> originalItems;
	
	/**
	 * Guards the copies taken from originalItems inside the filter.
	 */
	private final Object lock = new Object();
	private EmailSuggestFilter filter;
	
	public EmailSuggestAdapter(Context context, CharSequence[] items) {
		// Arrays.asList wraps the caller's array without copying, so items starts as a fixed-size
		// view of the suffixes.
		this.items = Arrays.asList(items);
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	public CharSequence getItemAt(int position) {
		// Positions at or past the end give null instead of throwing.
		return position < getCount() ? items.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.dropdown_list_item, parent, false);
		}
		
		CharSequence text = getItemAt(position);
		// The row layout's root must itself be a TextView, since the inflated view is cast
		// directly.
		TextView textView = (TextView) view;
		textView.setText(text);
		
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new EmailSuggestFilter();
		}
		return filter;
	}

	/*
	 * 邮箱地址后缀过滤器
	 */
	private class EmailSuggestFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults filterResults = new FilterResults();
			
			// 快照为空时，复制原始数据
			if (originalItems == null) {
				synchronized (lock) {
					originalItems = new ArrayList<CharSequence>(
							EmailSuggestAdapter.this.items);
				}
			}
			
			if (prefix == null || prefix.length() == 0) {
				List<CharSequence> list;
				// 原始数据快照
				synchronized (lock) {
					list = new ArrayList<CharSequence>(originalItems);
				}
				filterResults.values = list;
				filterResults.count = list.size();
				
				return filterResults;
			} else {
				String prefixString = prefix.toString();
				
				List<CharSequence> items;
				synchronized (lock) {
					items = new ArrayList<CharSequence>(originalItems); 
				}
				
				final int count = items.size();
				ArrayList<CharSequence> newValues = new ArrayList<CharSequence>();
				for (int i = 0; i < count; i++) {
					CharSequence value = items.get(i);
					int index = prefixString.indexOf('@');
					if (index == -1) {
						newValues.add(prefixString + value);
					} else {
						String newPrefixString = prefixString.substring(0, index);
						newValues.add(newPrefixString + value);
					}
				}
				
				filterResults.values = newValues;
				filterResults.count = newValues.size();
				
				return filterResults;
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			// Takes the filter's list as the new display list. An empty result is reported as
			// invalidated rather than changed.
			items = (List<CharSequence>) filterResults.values;
			
			if (filterResults.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
