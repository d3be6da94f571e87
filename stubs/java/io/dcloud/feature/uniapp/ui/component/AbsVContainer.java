package io.dcloud.feature.uniapp.ui.component;

/**
 * Stand-in for the uni-app host SDK's container component, the parent of a component.
 */
public abstract class AbsVContainer {
}
