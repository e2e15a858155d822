/*
 * Shows the discovery screen, whose dynamics row opens DynamicsActivity. The view is inflated from
 * fragment_found, and the row is wired in onActivityCreated. The title is set on every resume.
 */
package com.ixbetra.du.found;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.dynamic.DynamicsActivity;
import com.ixbetra.du.log.Logger;

/**
 * 发现
 *
 */
public class DiscoverFragment extends BaseFragment {
	
	@SuppressWarnings("unused")
	private static final Logger LOG = Logger.forClass(DiscoverFragment.class);
	
	private LinearLayout dynamicLayout;
	
	/**
	 * Tied only to the dynamics row, so it opens DynamicsActivity without checking which view was
	 * clicked.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), DynamicsActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_found, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Setting the title in onResume rather than onCreate restores it each time this fragment
		// comes back into view.
		setTitleRes(R.string.found);
	}
	
	private void initView() {
		dynamicLayout = findViewById(R.id.layout_dynamic);
		dynamicLayout.setOnClickListener(clickListener);
		
		ActionBar bar = getActionBar();
		if (bar != null) {
			// Any custom view on the action bar is hidden, leaving only the title set in onResume.
			bar.setDisplayShowCustomEnabled(false);
		}
	}
}
