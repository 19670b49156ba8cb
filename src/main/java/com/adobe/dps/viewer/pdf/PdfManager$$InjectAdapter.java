package com.adobe.dps.viewer.pdf;

import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PdfManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * 
 * <ul>
 * <li>Creating new instances via {@code PdfManager's} {@literal @}{@code Inject}-annotated
 *     default constructor
 * <li>Injecting {@code PdfManager's} {@literal @}{@code Inject}-annotated fields,
 *     as well as the fields of its supertypes. If the same field is both overridden and
 *     visible, only the overriding field will be injected.
 * <li>Injecting {@code PdfManager's} {@literal @}{@code Inject}-annotated methods, as well 
 *     as the methods of its supertypes. If a method is both overridden and visible, only
 *     the overriding method will be injected.
 *     <br>
 *     Overridden methods will be injected before overriding methods. The one exception to
 *     this rule are non-injected methods which override injected methods. In that case the
 *     overriding method won't be injected because it is not annotated with {@literal @}{@code Inject}.
 * </ul>
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // Provide key, members-injection key, and singleton flag (true, matching @Singleton). The keys
    // must equal PdfManager's class name, so moving or renaming it needs a regenerated adapter.
    super("com.adobe.dps.viewer.pdf.PdfManager", "members/com.adobe.dps.viewer.pdf.PdfManager", true, PdfManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked") // Explicitly cast to keep the compiler happy.
  @Override public void attach(Linker linker) {
    // Looked up by the BackgroundExecutor class-name key. Linking fails if no module provides that
    // binding.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency, not a constructor one, because it fills a field.
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a fully-injected instance of {@code PdfManager}.
   * Injectable constructors will be invoked to construct an instance and then
   * {@link #injectMembers injectable members} will be injected into that instance. 
   */
  @Override public PdfManager get() {
    // Fields are filled only after the constructor returns, so code inside the constructor sees
    // them unset.
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated members in {@code PdfManager} as
   * well as all non-private injectable members of its supertypes.
   * 
   * <br>
   * 
   * If an injectable method is both overridden and visible, only the overriding method
   * will be injected. Overriding methods will be injected before overridden methods.
   */
  @Override public void injectMembers(PdfManager object) {
    // Assigned directly, which needs the field to stay non-private and in this package.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
