package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app host SDK's component base class: the host creates the host view when a
 * page lays the component out, and destroys the component when the page drops it.
 */
public abstract class UniComponent<T extends View> {

    private final UniSDKInstance instance;
    private final AbsComponentData data;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData data) {
        this(instance, parent, data);
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        this.instance = instance;
        this.data = data;
    }

    protected abstract T initComponentHostView(Context context);

    /** What the host does when the page lays the component out. */
    public void createView() {
        hostView = initComponentHostView(instance.getContext());
    }

    public String getRef() {
        return data.getRef();
    }

    public void destroy() {
        hostView = null;
    }
}
