/*
 * Shows two tabs in a view pager with a tab indicator: the users the session user follows, and the
 * session user's fans, each a list fragment. The pager adapter keeps one entry per page with its
 * title, class and arguments, and creates each page fragment the first time it is requested. Pages
 * are added before the indicator is bound, so the indicator reads both titles.
 */
package com.ixbetra.du.follow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class FollowFansFragment extends BaseFragment {

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabPageIndicator tabIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_follow_fans, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        setTitleRes(R.string.follow_and_fans);

        viewPager = findViewById(R.id.pager);
        // With two pages, a limit of one keeps the other tab alive while either one is shown, so
        // switching tabs does not reload its list.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        tabIndicator = findViewById(R.id.indicator);

        pagerAdapter.addPage(getString(R.string.my_follow), FollowingListFragment.class, null);
        pagerAdapter.addPage(getString(R.string.my_fans), FansListFragment.class, null);

        tabIndicator.setViewPager(viewPager);
    }

    public static class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Order here is tab order; getItem and getPageTitle index this list by position.
         */
        private final ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
        private final Context context;

        public TabPagerAdapter(Fragment host) {
            // The pages are the host's children, so they are restored with it.
            super(host.getChildFragmentManager());
            context = host.getActivity();
        }

        public void addPage(String title, Class<?> cls, Bundle args) {
            PageInfo pageInfo = new PageInfo(cls, args, title);
            pages.add(pageInfo);
            // Notifying lets a pager that is already attached pick up the new page count.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            PageInfo info = pages.get(position);
            // The fragment is created once and cached in its page entry, so later calls return the
            // same instance.
            if (info.fragment == null) {
                // Fragment.instantiate needs a public no-argument constructor on the class; the
                // arguments may be null, as they are for both pages here.
                info.fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
            }
            return info.fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }

        /**
         * Per-page record: the tab title, the class and arguments used to build the fragment, and
         * the fragment once it is built.
         */
        static final class PageInfo {
            private String title;
            private final Class<?> fragmentClass;
            private final Bundle arguments;
            private Fragment fragment;

            PageInfo(Class<?> fragmentClass, Bundle arguments, String title) {
                this.fragmentClass = fragmentClass;
                this.arguments = arguments;
                this.title = title;
            }
        }
    }

}
