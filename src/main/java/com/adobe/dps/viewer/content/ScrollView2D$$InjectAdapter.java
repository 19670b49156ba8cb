/*
 * Dagger members-only binding for ScrollView2D: the null provide key and the lack of a get method
 * mean it never creates views, only fills three fields of views built elsewhere. attach must run
 * first to resolve the thread utilities, gesture detector and scroller factory bindings. It
 * requests no supertype binding, so only these three fields are set.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link ScrollView2D}.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // false marks the binding as not a singleton.
    super(null, "members/com.adobe.dps.viewer.content.ScrollView2D", false, ScrollView2D.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", ScrollView2D.class, ScrollView2D$$InjectAdapter.class.getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, ScrollView2D$$InjectAdapter.class.getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ScrollerFactory", ScrollView2D.class, ScrollView2D$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are reported as members-injection dependencies, since none is a constructor
    // argument.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  @Override public void injectMembers(ScrollView2D object) {
    // Each get returns whatever that dependency's own binding provides, so a non-singleton
    // DpsGestureDetector would give each view its own detector.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }

}
