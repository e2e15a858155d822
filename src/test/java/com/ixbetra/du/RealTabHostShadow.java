package com.ixbetra.du;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost code run, so tab indicators reach the TabWidget. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** Lets the real TabSpec code run. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
