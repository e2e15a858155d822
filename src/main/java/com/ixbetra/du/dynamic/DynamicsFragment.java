/*
 * Hosts a two-tab pager of dynamic lists. initViews runs from onActivityCreated and creates a
 * DynamicsPagerAdapter on the child fragment manager. It adds an "all" page backed by
 * UserDynamicListFragment and a "friends" page backed by FriendsDynamicsFragment, then binds the
 * TabPageIndicator to the pager. The adapter keeps one PageInfo per page holding its class,
 * arguments, title and the fragment created for it.
 */
package com.ixbetra.du.dynamic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class DynamicsFragment extends BaseFragment {
	private TabPageIndicator tabIndicator;
	private DynamicsPagerAdapter pagerAdapter;
	private ViewPager pager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dynamics, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists and the activity is attached, which findViewById and
		// getActivity() in initViews need.
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTitleRes(R.string.dynamic);
	}

	private void initViews() {
		pager = findViewById(R.id.pager);
		// With one page kept on each side and only two pages, both tab fragments stay alive.
		pager.setOffscreenPageLimit(1);
		pagerAdapter = new DynamicsPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		
		tabIndicator = findViewById(R.id.indicator);
		
		pagerAdapter.addPage(getString(R.string.all_dynamics), UserDynamicListFragment.class, null);
		pagerAdapter.addPage(getString(R.string.friends_dynamics), FriendsDynamicsFragment.class, null);
		// The indicator is bound after both pages are added, so it starts from the full page list.
		tabIndicator.setViewPager(pager);
	}
	
	public static class DynamicsPagerAdapter extends FragmentStatePagerAdapter {
		private final ArrayList<PageInfo> pages = new ArrayList<DynamicsPagerAdapter.PageInfo>();
		private final Context context;
		
		public DynamicsPagerAdapter(Fragment host) {
			// The pages are the host's children, so they are restored with it.
			super(host.getChildFragmentManager());
			// The activity is read here, which is why the adapter is built from onActivityCreated;
			// it is used only to instantiate the page fragments.
			context = host.getActivity();
		}
		
		public void addPage(String title, Class<?> clazz, Bundle param) {
			PageInfo info = new PageInfo(clazz, param, title);
			pages.add(info);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			PageInfo info = pages.get(position);
			// The first request for a position creates the fragment and stores it in PageInfo;
			// later requests return that same instance.
			if(info.fragment == null) {
				info.fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
			}
			return info.fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return pages.get(position).title;
		}
		
		static final class PageInfo {
			private final Class<?> fragmentClass;
			private final Bundle arguments;
			private Fragment fragment;
			private String title;
			
			PageInfo(Class<?> clazz, Bundle bundle, String t) {
				fragmentClass = clazz;
				arguments = bundle;
				title = t;
			}
		}
	}

}
