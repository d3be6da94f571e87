/*
 * Hosts a WebRTC video view for the uni-app layer as a FrameLayout holding one SurfaceViewRenderer
 * that fills it. Building the host view initializes the shared RtcEngine and binds the renderer to
 * the engine's EGL context. It then registers the renderer in ComponentRegistry under the
 * component's ref, the registry WELSATOModule searches by viewId for a playback sink. destroy
 * undoes this in reverse order.
 */
package com.welsato.client;

import android.content.Context;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.webrtc.SurfaceViewRenderer;

/**
 * WebRTC 视频容器组件：内含一个全屏 SurfaceViewRenderer，
 * 以组件 ref 注册到 ComponentRegistry，供播放端作为视频 sink 查找。
 */
public class WELSATOComponent extends UniComponent<FrameLayout> {

  /**
   * Null before the host view is built and after destroy.
   */
  private SurfaceViewRenderer renderer;
  private String ref;

  public WELSATOComponent(UniSDKInstance instance, AbsVContainer parent, int type,
                         AbsComponentData data) {
    super(instance, parent, type, data);
  }

  public WELSATOComponent(UniSDKInstance instance, AbsVContainer parent,
                         AbsComponentData data) {
    super(instance, parent, data);
  }

  @Override
  protected FrameLayout initComponentHostView(Context context) {
    FrameLayout root = new FrameLayout(context);
    renderer = new SurfaceViewRenderer(context);
    root.addView(renderer, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // The renderer needs the engine's EGL context, so the engine is initialized first.
    RtcEngine engine = RtcEngine.getInstance(context);
    engine.init();
    renderer.init(engine.getEglBaseContext(), null);
    renderer.setZOrderMediaOverlay(true);
    renderer.setEnableHardwareScaler(true);
    renderer.setMirror(false);

    // 注册到 ComponentRegistry
    ref = getRef();
    ComponentRegistry.register(ref, renderer);
    return root;
  }

  public SurfaceViewRenderer getRenderer() {
    return renderer;
  }

  @Override
  public void destroy() {
    if (renderer != null) {
      // Removed from the registry before release, while ref still holds the key the renderer was
      // registered under.
      ComponentRegistry.unregister(ref, renderer);
    }
    if (renderer != null) {
      renderer.release();
      renderer = null;
    }
    ref = null;
    super.destroy();
  }
}
