/*
 * Sets every dependency field on an ImageCardView, which calls this through the application graph
 * from its own constructor. The linker first calls attach, which looks up one binding per
 * dependency by its key; getDependencies then reports those bindings so the graph can link and
 * check them; injectMembers finally reads each binding and assigns the matching field. attach must
 * have run before injectMembers, or every binding field is still null. Fields declared on CardView
 * are left to that class's own members binding, which runs last.
 */
package com.adobe.dps.viewer.browseview.view;

import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.operation.download.ApplicationDownloadManager;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView> implements MembersInjector<ImageCardView> {
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<FontUtils> _fontUtils;
  private Binding<OperationManager> _operationManager;
  private Binding<ApplicationDownloadManager> _downloadManager;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members-injection binding for the parent class, so fields declared on CardView are filled as
   * well.
   */
  private Binding<CardView> supertype;

  public ImageCardView$$InjectAdapter() {
    // The null first key and the "members/" key make this binding inject fields only; it can never
    // be asked to provide an ImageCardView instance, and false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.browseview.view.ImageCardView", false, ImageCardView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the field. ImageCardView.class is passed as the
    // type that needs the binding, and the adapter's own class loader is used to find the
    // binding's class.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", ImageCardView.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", ImageCardView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", ImageCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", ImageCardView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", ImageCardView.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.ArticleEvents", ImageCardView.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.BannerEvents", ImageCardView.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", ImageCardView.class, getClass().getClassLoader());
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationManager", ImageCardView.class, getClass().getClassLoader());
    _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.adobe.dps.viewer.operation.download.ApplicationDownloadManager", ImageCardView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", ImageCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", ImageCardView.class, getClass().getClassLoader());
    // This lookup uses the "members/" key, so the result fills CardView's fields instead of
    // supplying a CardView. It passes two extra flags that the other requests do not use.
    supertype = (Binding<CardView>) linker.requestBinding("members/com.adobe.dps.viewer.browseview.view.CardView", ImageCardView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All thirteen bindings are added as member-injection dependencies, and none as get
    // dependencies, because this adapter never constructs an object.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ImageCardView object) {
    // The ImageCardView fields are package-private, which lets this class in the same package
    // assign them directly. Each get() returns the value its binding supplies.
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._fontUtils = _fontUtils.get();
    object._operationManager = _operationManager.get();
    object._downloadManager = _downloadManager.get();
    object._deviceUtils = _deviceUtils.get();
    object._operationFactory = _operationFactory.get();
    // Runs after the twelve assignments above and fills the fields ImageCardView inherits from
    // CardView.
    supertype.injectMembers(object);
  }

}
