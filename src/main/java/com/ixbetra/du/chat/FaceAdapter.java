/*
 * Shows a list of drawable resource ids as a grid or list of plain ImageViews, one cell per id.
 * The list is held by reference and is not copied. Positions double as item ids. getItem and
 * getFace both return the id at a position, so a click handler can map a cell straight back to its
 * resource.
 */
package com.ixbetra.du.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class FaceAdapter extends BaseAdapter {
	
	private Context context;
	private List<Integer> faces;
	
	public FaceAdapter(Context context, List<Integer> faces) {
		this.context = context;
		this.faces = faces;
	}
	
	public int getCount() {
		return faces.size();
	}

	public Integer getFace(int position) {
		return faces.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public Object getItem(int position) {
		return getFace(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View imageView;
		// A recycled view is reused only if one is passed in. getView casts it back to ImageView,
		// so every view this adapter hands out must be an ImageView.
		if (convertView == null) {
			imageView = new ImageView(context);
		} else
			imageView = convertView;
		
		Integer res = getFace(position);
		// An id of 0 is skipped, so no image is set for that cell.
		if (res.intValue() != 0) {
			((ImageView) imageView).setImageResource(res);
		}
		return imageView;
	}
	
}
