/*
 * Splits the face resource ids from ChatManager into pages of 20 for a ViewPager. Each page is a
 * GridView inflated from face_view and backed by its own FaceAdapter. Every page holds exactly 21
 * cells. Up to 20 faces come first, then transparent padding fills the gap, and the delete button
 * sits in cell 20. Taps go through one shared item listener to the FaceSelectListener set with
 * setListener. That listener gets the tapped cell's resource id, so it receives the padding and
 * delete ids as well as real faces.
 */
package com.ixbetra.du.chat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixbetra.du.R;

import java.util.ArrayList;
import java.util.List;

public class FacePagerAdapter extends PagerAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private List<Integer> faces;
	
	private FaceSelectListener listener;
	
	public FacePagerAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.faces = ChatManager.getInstance().getFaceResIds();
	}
	
	@Override
	public int getCount() {
		// Ceiling division by 20. With 45 faces, 44 / 20 = 2 and 2 + 1 = 3 pages. With exactly 40
		// faces, 39 / 20 = 1, giving 2 pages.
		return (faces.size() - 1) / 20 + 1;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The layout root is cast to GridView, so face_view must have a GridView as its root. It
		// is inflated without a parent because the pager adds it to the container below.
		GridView gv = (GridView) inflater.inflate(R.layout.face_view, null);
		gv.setOnItemClickListener(itemClickListener);
		
		int start = 20 * position;
		int end;
		// Only the last page can be short. With 45 faces, page 2 has start 40 and 45 % 20 = 5, so
		// end is 45. When the count is a multiple of 20, the last page is a full 20.
		if (position == getCount() - 1) {
			if (faces.size() % 20 != 0) {
				end = start + faces.size() % 20;
			} else {
				end = start + 20;
			}
		} else {
			end = start + 20;
		}
		
		List<Integer> list = new ArrayList<Integer>(21);
		list.addAll(faces.subList(start, end));
		int mod = list.size();
		// Pads with transparent icons up to 20 cells so the delete button always lands in cell 20.
		// For example, 5 faces get 15 padding cells.
		if (mod < 20) {
			for (int i = 0; i < 20 - mod; i++) {
				list.add(R.drawable.transparent_face_icon);
			}
		}
		// Adding at index 20 needs exactly 20 items already in the list, which the padding above
		// guarantees. The capacity of 21 fits this final size.
		list.add(20, R.drawable.btn_del_selector);
		
		FaceAdapter adapter = new FaceAdapter(context, list);
		gv.setAdapter(adapter);
		container.addView(gv);
		return gv;
	}
	
	public void setListener(FaceSelectListener listener) {
		this.listener = listener;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (listener != null) {
				FaceAdapter adapter = (FaceAdapter) parent.getAdapter();
				// The adapter is read from the clicked grid, so each page resolves the position
				// against its own slice of faces.
				listener.onFaceSelected(adapter.getFace(position));
			}
		}
	};
	
	/**
	 * 表情选择回调
	 * 
	 */
	public static interface FaceSelectListener {
		
		public void onFaceSelected(int resId);
	}
	
}
