/*
 * Shows the about screen titled 关于我们 and fills in its version label once the layout has been
 * inflated.
 */
package com.ixbetra.du.self.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.pinyin.MiscUtils;

public class AboutUsFragment extends BaseFragment {
    
    private TextView versionText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关于我们");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // tv_version only exists after onCreateView has inflated fragment_about_us, which is why
        // this runs here.
        loadVersion();
    }
    
    private void loadVersion() {
        versionText = findViewById(R.id.tv_version);
        // The label is a "V" prefix followed by the version name, so "1.2" would display as
        // "V1.2".
        versionText.setText("V" + MiscUtils.getVersionName(getActivity()));
    }
    
}
