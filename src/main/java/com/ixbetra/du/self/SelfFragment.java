/*
 * Shows the profile tab: the current user's nickname and avatar, plus three rows that each open
 * another activity (personal data, follows, settings). The image loader is fetched and given its
 * placeholder in onCreate, before initViews asks it to display the avatar. The title is set in
 * onResume, so it is applied again whenever the fragment resumes.
 */
package com.ixbetra.du.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.follow.FollowFansContainerActivity;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.self.info.PersonalDataActivity;
import com.ixbetra.du.self.setup.SetupActivity;

/**
 * 我的页.
 */
public class SelfFragment extends BaseFragment {

    private RelativeLayout personalDataLayout;          // 个人资料
    private LinearLayout followLayout;                  // 我关注的
    private LinearLayout setupLayout;                   // 设置
    private ImageView avatarView;                       // 头像视图
    private TextView nameText;                          // 名字
    private ImageLoader imageLoader;                    // 图片加载器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the placeholder before the first displayImage call in initViews.
        imageLoader = getImageLoader();
        imageLoader.setDefaultImage(R.drawable.nearby_default_avatar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_self, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.self);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    private void initViews() {
        nameText = findViewById(R.id.tv_name);
        avatarView = findViewById(R.id.iv_avatar);
        // If no user comes back, the name and avatar keep whatever the layout sets.
        User user = UserSession.getInstance().getUserOrDefault();
        if (user != null) {
            nameText.setText(user.getNickname());
            // The avatar is loaded by its URL through the shared loader configured in onCreate.
            imageLoader.displayImage(user.iconurl, avatarView);
        }
    	
        personalDataLayout = findViewById(R.id.rlayout_personal_data);
        followLayout = findViewById(R.id.layout_follow);
        setupLayout = findViewById(R.id.layout_setup);

        personalDataLayout.setOnClickListener(personalDataClickListener);
        followLayout.setOnClickListener(followClickListener);
        setupLayout.setOnClickListener(setupClickListener);
        
        // Turns off any custom action bar view, such as the next button the registration step
        // installs, so it does not show on this tab.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /** "个人资料"点击监听器 */
    private View.OnClickListener personalDataClickListener = new View.OnClickListener() {
        // Each row opens its own activity with no extras attached.
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PersonalDataActivity.class);
            startActivity(intent);
        }
    };

    /** "我关注的"点击监听器 */
    private View.OnClickListener followClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Opens the follow and fans container screen.
        	Intent intent = new Intent(getActivity(), FollowFansContainerActivity.class);
            startActivity(intent);
        }
    };

    /** "设置"点击监听器 */
    private View.OnClickListener setupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the settings screen.
            Intent intent = new Intent(getActivity(), SetupActivity.class);
            startActivity(intent);
        }
    };

}
