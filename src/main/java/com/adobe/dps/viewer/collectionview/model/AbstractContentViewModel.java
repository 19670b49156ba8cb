/*
 * Base for view models that wrap a required model object. The constructor rejects a null overlay,
 * stores it, and then has the application graph inject _signalFactory. Subclasses share the
 * read/write lock pair to guard their mutable state. DispatchChange lets their setters choose
 * whether to notify listeners.
 */
package com.adobe.dps.viewer.collectionview.model;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Abstract class for content ViewModels.
 */
public abstract class AbstractContentViewModel<T> {

  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _writeLock = _lock.writeLock();
  protected final Lock _readLock = _lock.readLock();

  /**
   * Indicates whether or not a change of state should be dispatched to
   * listeners.
   */
  public enum DispatchChange {
    YES, NO
  }

  public final T model;

  @Inject
  SignalFactory _signalFactory;

  public AbstractContentViewModel(final T overlay, final DynamicContent parentContent) {

    if (overlay == null) {
      throw new IllegalArgumentException("Overlay must not be null");
    }
    this.model = overlay;
    // Injection happens inside the superclass constructor, before subclass field initializers run,
    // so those initializers can already call _signalFactory.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }
}
