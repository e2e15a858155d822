/*
 * Shows the user agreement: it sets the title and inflates a fixed layout, with no other logic.
 */
package com.ixbetra.du.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;

public class UserProtocolFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("用户协议");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_protocol, container, false);
    }
}
