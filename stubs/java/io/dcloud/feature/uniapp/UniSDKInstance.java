package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app host SDK (a host program that is not served): the page instance that
 * the host makes on its Android Context and hands to modules and components.
 */
public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
