/*
 * Pages through one or more images given as a single string split on '|', starting at the
 * requested index. One ImageView per entry is built up front and tagged with its path. A
 * PagerAdapter adds and removes those same views as pages appear and leave. Entries containing
 * "file:" are decoded from local storage at screen size, and the rest go through the shared image
 * loader. Tapping an image closes the screen, and the page indicator is hidden when there is only
 * one image.
 */
package com.ixbetra.du.self.dynamic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.ixbetra.du.pinyin.DisplayUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查看图片界面.
 */
public class ImagePagerFragment extends BaseFragment {

    private static final Logger logger = Logger.forClass(ImagePagerFragment.class);

    private ViewPager viewPager;                            // 滚动容器
    private CirclePageIndicator indicator;                  // 指示器
    private List<String> urls;
    private int position;
    private int referType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // split takes a regex, so '|' is escaped. "a.jpg|b.jpg" gives two entries, and a string
        // without '|' gives one.
        urls = Arrays.asList(getArguments().getString("urls").split("\\|"));
        position = getArguments().getInt("position");
        referType = getArguments().getInt("refer");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** 初始化ViewPager */
    private void initViewPager() {
    	// Views are created once and kept for the fragment's lifetime. The adapter reuses them by
    	// index instead of creating new ones.
    	List<View> views = new ArrayList<View>();
    	final int count = urls.size();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setClickable(true);
            imageView.setOnClickListener(clickListener);
            // The tag carries the path, so instantiateItem loads an image only when its page is
            // created.
            imageView.setTag(urls.get(i));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            views.add(imageView);
        }

        viewPager = findViewById(R.id.vp_image);
        viewPager.setAdapter(new ImagePagerAdapter(getActivity(), getImageLoader(), views));
        indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        // Jumps to the requested index after the adapter is set. ViewPager clamps an index outside
        // the pages to the nearest valid one.
        viewPager.setCurrentItem(position);
        
        // A single page needs no indicator dots.
        if (count == 1) {
        	indicator.setVisibility(View.GONE);
        }
    }

    /** 点击监听 */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * 图片适配器
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        private Activity activity;
        private ImageLoader imageLoader;
        private List<View> views;

        public ImagePagerAdapter(Activity activity, ImageLoader imageLoader, List<View> views) {
            this.activity = activity;
            this.imageLoader = imageLoader;
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, since instantiateItem returns the view.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            logger.debug("destroyItem. pos={}", position);
            // Only detaches the view. It stays in the list, so the same instance is added again
            // and reloaded if the user pages back.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            logger.debug("instantiateItem. pos={}", position);
            ImageView view = (ImageView) views.get(position);
            final String photoPath = (String) view.getTag();
            // For "file:/photos/a.jpg", substring(5) yields "/photos/a.jpg". The pixel budget is
            // the screen's pixel count, so 1080 by 1920 gives 2073600.
            if (photoPath.contains("file:")) {
                Bitmap bitmap = null;
                try {
                    DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(activity);
                    final int height = displayMetrics.heightPixels;
                    final int width = displayMetrics.widthPixels;
                    bitmap = BitmapUtils.decodeSampledBitmap(photoPath.substring(5), width * height);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // On a decode failure the view keeps whatever it showed before.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            } else {
                imageLoader.displayImage(photoPath, view);
            }
            // Index 0 only sets the child order; ViewPager positions pages by their adapter
            // position.
            container.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }
    }

}
