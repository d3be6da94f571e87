package io.dcloud.feature.uniapp.ui.action;

/**
 * Stand-in for the uni-app host SDK's description of a component that a page lays out.
 */
public class AbsComponentData {

    private final String ref;

    public AbsComponentData(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
