package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host SDK's module base class. The host sets one of the two instance
 * fields when it creates the module, and calls onActivityDestroy when its Activity goes.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
