package com.adobe.dps.viewer.pdf;

import com.adobe.dps.viewer.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for {@link MuPdfLibrary}.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  /**
   * Initializes field bindings and other initialization.
   */
  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.adobe.dps.viewer.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  /**
   * Injects any static fields that are accessible via {@link MuPdfLibrary}.
   */
  @Override public void inject() {
    // Fills the static pool passed to every new MuPdfDocument. This must run before the first
    // newPdfDocument, or documents get a null pool.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
