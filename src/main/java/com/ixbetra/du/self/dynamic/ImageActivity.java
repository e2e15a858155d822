/*
 * Hosts the full-screen image viewer by showing ImagePagerFragment. start and startWithRefer pack
 * a '|' separated URL string, the starting index and a refer code into extras. They use the keys
 * urls, position and refer, which ImagePagerFragment reads from its arguments.
 */
package com.ixbetra.du.self.dynamic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

/**
 * 查看图片界面.
 */
public class ImageActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(ImagePagerFragment.class);
    }

    public static void start(Context context, String urls, int position) {
        // Same as startWithRefer, with refer set to 0.
        startWithRefer(context, urls, position, 0);
    }
    
    /**
     * 启动图片浏览大图.
     */
    public static void startWithRefer(Context context, String urls, int position, int refer) {
    	Intent intent = new Intent(context, ImageActivity.class);
    	Bundle bundle = new Bundle();
        bundle.putString("urls", urls);
        bundle.putInt("position", position);
        bundle.putInt("refer", refer);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

}
