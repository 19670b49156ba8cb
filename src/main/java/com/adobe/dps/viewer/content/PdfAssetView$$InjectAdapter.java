package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link PdfAssetView}.
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView> implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<AssetView> supertype;

  public PdfAssetView$$InjectAdapter() {
    // There is no provide key and the binding is not a singleton. PdfAssetView's own constructor
    // creates instances, and this adapter only fills their fields.
    super(null, "members/com.adobe.dps.viewer.content.PdfAssetView", false, PdfAssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PdfAssetView.class, PdfAssetView$$InjectAdapter.class.getClassLoader());
    // The last two arguments let AssetView's binding have no injections of its own, and let it go
    // unused without failing linking.
    supertype = (Binding<AssetView>) linker.requestBinding("members/com.adobe.dps.viewer.content.AssetView", PdfAssetView.class, PdfAssetView$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects {@code object}'s own fields, then the dependencies of its
   * super type.
   */
  @Override public void injectMembers(PdfAssetView object) {
    object._preferencesService = _preferencesService.get();
    supertype.injectMembers(object);
  }
}
