/*
 * Dagger binding that both creates RendererFactory objects and fills their injected fields. attach
 * resolves the five dependency bindings by key through the linker and must run before get or
 * injectMembers, because until then these fields are null. get passes the executor to the
 * constructor and only afterwards sets the four field dependencies, so the constructor never sees
 * them. The true flag passed to the base constructor marks the binding as a singleton, matching
 * the class annotation.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.pdf.PdfManager;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides {@link RendererFactory} instances and injects
 * their members.
 */
public final class RendererFactory$$InjectAdapter
    extends Binding<RendererFactory>
    implements Provider<RendererFactory>, MembersInjector<RendererFactory> {

  private Binding<BackgroundExecutor> _executor;
  private Binding<PdfManager> _pdfManager;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;

  public RendererFactory$$InjectAdapter() {
    // The first key is used to obtain instances and the second to inject members into existing
    // ones.
    super("com.adobe.dps.viewer.content.RendererFactory", "members/com.adobe.dps.viewer.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", RendererFactory.class, RendererFactory$$InjectAdapter.class.getClassLoader());
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.adobe.dps.viewer.pdf.PdfManager", RendererFactory.class, RendererFactory$$InjectAdapter.class.getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.dps.viewer.image.BitmapFactory", RendererFactory.class, RendererFactory$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", RendererFactory.class, RendererFactory$$InjectAdapter.class.getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", RendererFactory.class, RendererFactory$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is a constructor argument, so it is reported as needed by get; the other four
    // are needed only for members injection.
    getBindings.add(_executor);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override public RendererFactory get() {
    RendererFactory result = new RendererFactory(_executor.get());
    // Fields are filled after construction, which is why RendererFactory's constructor can use
    // only the executor.
    injectMembers(result);
    return result;
  }

  /**
   * Sets only the four fields; the executor is not touched, so calling this on an existing factory
   * leaves its schedulers as they were.
   */
  @Override public void injectMembers(RendererFactory object) {
    object._pdfManager = _pdfManager.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
