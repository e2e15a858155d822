/*
 * Feeds an AdapterView with nearby users, one row per Item, showing avatar, name, sex and age,
 * marital status, signature and distance. Rows are inflated once and then reused: getView keeps
 * the child views in a ViewHolder tag and resets every shown value for the current Item. Remote
 * avatars load through the shared ImageLoader. setItems and addItems change the backing list and
 * notify observers, while clear empties it without notifying.
 */
package com.ixbetra.du.nearby;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.data.model.Item;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.pinyin.MiscUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NearbyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Item> items;
	private ImageLoader imageLoader;
	private DecimalFormat distanceFormat;
	private Resources resources;
	
	// 1 shows the list layout, anything else the sheet layout
	private int viewType = 1;
	
	/**
	 * The given list becomes the backing store itself without copying, so setItems, addItems and
	 * clear change the caller's list. A null list gets a fresh ArrayList.
	 */
	public NearbyAdapter(Context context, List<Item> items, ImageLoader imageLoader) {
		inflater = LayoutInflater.from(context);
		if (items == null) {
			this.items = new ArrayList<Item>();
		} else {
			this.items = items;
		}
		this.imageLoader = imageLoader;
		// The pattern gives one or two decimals: 2 shows as 2.0, 1.5 as 1.5 and 1.234 as 1.23.
		distanceFormat = new DecimalFormat("0.0#");
		resources = context.getResources();
	}
	
	public NearbyAdapter(Context context, ImageLoader imageLoader) {
		this(context, null, imageLoader);
	}
	
	public void clear() {
		items.clear();
	}
	
	public void setItems(List<Item> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	public void addItems(List<Item> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}
	
	public Item itemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when items are replaced or inserted before a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// viewType picks the layout only at inflation, so a recycled row keeps the layout it
			// was built with.
			if (viewType == 1) {
				convertView = inflater.inflate(R.layout.nearby_list_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.avatarBox = (ImageView) convertView.findViewById(R.id.iv_avatar_box);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.sexAgeText = (TextView) convertView.findViewById(R.id.tv_sex_age);
				holder.marriageText = (TextView) convertView.findViewById(R.id.tv_marriage);
				holder.signatureText = (TextView) convertView.findViewById(R.id.tv_signature);
				holder.distanceText = (TextView) convertView.findViewById(R.id.tv_distance);
				holder.loginTimeText = (TextView) convertView.findViewById(R.id.tv_login_time);
				holder.verticalLine = (ImageView) convertView.findViewById(R.id.iv_vertical_line);
			} else {
				convertView = inflater.inflate(R.layout.nearby_sheet_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.distanceText = (TextView) convertView.findViewById(R.id.tv_distance);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Item item = itemAt(position);
		if (item != null) {
			// Recycled rows still hold the previous avatar, so the default is set first. It is
			// then replaced by the URL image or by a sex placeholder, and a sex other than 1 or 2
			// keeps the default.
			holder.avatar.setImageResource(R.drawable.nearby_default_avatar);
			if (!TextUtils.isEmpty(item.obj.iconurl)) {
				imageLoader.displayImage(item.obj.iconurl, holder.avatar);
			} else {
				if (item.obj.sex == 1) {
					holder.avatar.setImageResource(R.drawable.nearby_avatar_male);
				} else if (item.obj.sex == 2) {
					holder.avatar.setImageResource(R.drawable.nearby_avatar_female);
				}
			}
			
			if(holder.nameText != null) {
				if (!TextUtils.isEmpty(item.obj.getName())) {
					holder.nameText.setText(item.obj.getName());
				} else {
					holder.nameText.setText(item.obj.getNickname());
				}
			}
			
			int bg = 0; 
			int icon = 0;
			// Any sex other than 1, including 0, gets the female background and icon.
			if (item.obj.sex == 1) {
				bg = R.drawable.male_bg;
				icon = R.drawable.male_icon;
			} else {
				bg = R.drawable.female_bg;
				icon = R.drawable.female_icon;
			}
			
			holder.sexAgeText.setBackgroundResource(bg);
			// Padding is set after the background, because setting a background resource can
			// replace the view's padding with the drawable's own.
			holder.sexAgeText.setPadding(
					resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding), 0, 
					resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding), 0);
			holder.sexAgeText.setText(String.valueOf(item.obj.age));
			Drawable iconDrawable = resources.getDrawable(icon);
			// setCompoundDrawables draws nothing for a drawable without bounds, so its intrinsic
			// size is applied first.
			iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
			holder.sexAgeText.setCompoundDrawables(iconDrawable, null, null, null);
			
			if(holder.marriageText != null) {
				holder.marriageText.setText(marriageLabel(item.obj.marriageStatus));
			}
			holder.distanceText.setText(distanceFormat.format(item.dis) + "km");
			if(holder.signatureText != null) {
				String descStr = item.obj.getDesc();
				if (!TextUtils.isEmpty(descStr)) {
					holder.signatureText.setText(descStr);
				} else {
					holder.signatureText.setText(resources.getString(R.string.default_inner_soliloquy));
				}
			}
			
			if (0L != 0L) {
				holder.loginTimeText.setText(MiscUtils.timeAgo(0L / 1000L));
				holder.verticalLine.setVisibility(View.VISIBLE);
				holder.loginTimeText.setVisibility(View.VISIBLE);
			} else {
				holder.verticalLine.setVisibility(View.GONE);
				holder.loginTimeText.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Maps a marital status code to a bracketed label, for example 2 to the widowed string inside
	 * brackets. 0 and any unknown code fall to keep_secret.
	 */
	private String marriageLabel(int status) {
		String label;
		switch (status) {
			case 1:
				label = resources.getString(R.string.divorced);
				break;
				
			case 2:
				label = resources.getString(R.string.widowed);
				break;
				
			case 3:
				label = resources.getString(R.string.other);
				break;
				
			default:
				label = resources.getString(R.string.keep_secret);
				break;
		}
		
		return String.format("[%s]", label);
	}
	
	/**
	 * Holds one row's child views in its tag so findViewById runs only when the row is inflated.
	 * Fields missing from the chosen layout stay null, which is why name, marriage and signature
	 * are null-checked.
	 */
	static class ViewHolder {
		ImageView avatar;
		ImageView avatarBox;
		TextView nameText;
		TextView sexAgeText;
		TextView marriageText;
		TextView signatureText;
		TextView distanceText;
		TextView loginTimeText;
		ImageView verticalLine;
	}
}
