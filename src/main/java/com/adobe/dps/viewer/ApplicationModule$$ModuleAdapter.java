/*
 * Registers ApplicationModule's provider methods and its list of injectable classes with a Dagger
 * 1 object graph. When a graph is built with this module, Dagger creates this adapter and reads
 * INJECTS and STATIC_INJECTIONS to learn which classes it may inject. It then calls getBindings
 * with the module instance, which hands the BindingsGroup one ProvidesBinding per provider method,
 * each under its string key. Every nested adapter keeps that same module reference and forwards
 * get() to the matching provide method. The graph caches the result of the IS_SINGLETON adapters
 * and calls the rest on every request. Only the AuthenticationProvider adapter has a dependency,
 * which the linker supplies through attach before any get.
 */
package com.adobe.dps.viewer;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.auth.AuthenticationProvider;
import com.adobe.dps.viewer.content.overlays.AnimatorSetFactory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Dagger adapter for {@link ApplicationModule}, written by hand in the form the Dagger 1 compiler
 * generates: Dagger loads it by name and has no reflective fallback for modules.
 * <p>
 * INJECTS holds the members key of every class that is injected through the graph: each class with
 * an $$InjectAdapter, each concrete class that inherits an inject(this) call, each class created
 * and injected by EntityFactory and OperationFactory, each Persistent class that ModelObjectCache
 * injects after a load, and each class passed to ObjectGraph.get. An inject of a class missing here
 * throws. STATIC_INJECTIONS holds every class with a static @Inject field.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Each key is "members/" followed by Class.getName(), so a nested class uses its binary name
   * with a dollar sign, for example OverlayActionTasks$OpenLinkActionTask, not a dotted path. The
   * compiler does not check these strings: a misspelt or stale entry still builds and only fails
   * when inject runs for that class. The entries are sorted as plain strings, with capitals before
   * lower case, which is why InAppBrowserActivity comes before the analytics package. Order has no
   * effect on lookup. Listing a class only allows members injection; it binds no provision key for
   * the type.
   */
  private static final String[] INJECTS = {
    "members/com.adobe.dps.viewer.InAppBrowserActivity",
    "members/com.adobe.dps.viewer.analytics.AnalyticsAppEvents",
    "members/com.adobe.dps.viewer.analytics.AnalyticsTracker",
    "members/com.adobe.dps.viewer.analytics.ArticleEvents",
    "members/com.adobe.dps.viewer.analytics.BannerEvents",
    "members/com.adobe.dps.viewer.analytics.CollectionEvents",
    "members/com.adobe.dps.viewer.analytics.OverlayTracker",
    "members/com.adobe.dps.viewer.analytics.SearchEvents",
    "members/com.adobe.dps.viewer.analytics.VideoOverlayTracker",
    "members/com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader",
    "members/com.adobe.dps.viewer.articlemodel.parser.DynamicContentManifestXmlReader",
    "members/com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader",
    "members/com.adobe.dps.viewer.articlemodel.parser.ManifestJsonParser",
    "members/com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader",
    "members/com.adobe.dps.viewer.auth.NativeAuthenticationFragment",
    "members/com.adobe.dps.viewer.auth.WebViewAuthenticationFragment",
    "members/com.adobe.dps.viewer.browseview.view.BrowseView",
    "members/com.adobe.dps.viewer.browseview.view.HtmlCardView",
    "members/com.adobe.dps.viewer.browseview.view.HtmlCardWebView",
    "members/com.adobe.dps.viewer.browseview.view.ImageCardView",
    "members/com.adobe.dps.viewer.browseview.view.UpdatePill",
    "members/com.adobe.dps.viewer.chrome.ChromeCustomization",
    "members/com.adobe.dps.viewer.chrome.ChromeParser",
    "members/com.adobe.dps.viewer.collectionview.CollectionActivity",
    "members/com.adobe.dps.viewer.collectionview.CollectionFragment",
    "members/com.adobe.dps.viewer.collectionview.controller.AbstractEntityViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.ArticleViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils",
    "members/com.adobe.dps.viewer.collectionview.controller.BrowseViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.CollectionViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils",
    "members/com.adobe.dps.viewer.collectionview.controller.FixedLayoutArticleContentViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.HtmlArticleContentViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.NavigationController",
    "members/com.adobe.dps.viewer.collectionview.controller.PdfFitWidthArticleContentViewController",
    "members/com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory",
    "members/com.adobe.dps.viewer.collectionview.drawer.DrawerItemHolder",
    "members/com.adobe.dps.viewer.collectionview.drawer.DrawerView",
    "members/com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector",
    "members/com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener",
    "members/com.adobe.dps.viewer.collectionview.model.AbstractContentViewModel",
    "members/com.adobe.dps.viewer.collectionview.model.VideoOverlayViewModel",
    "members/com.adobe.dps.viewer.collectionview.paywall.MeteringDwellManager",
    "members/com.adobe.dps.viewer.collectionview.paywall.PaywallDialogFragment",
    "members/com.adobe.dps.viewer.collectionview.pinning.PinCollectionDialogFragment",
    "members/com.adobe.dps.viewer.collectionview.pinning.PinManager",
    "members/com.adobe.dps.viewer.collectionview.pinning.PinNotificationService",
    "members/com.adobe.dps.viewer.collectionview.pinning.PinUtils",
    "members/com.adobe.dps.viewer.collectionview.view.InvalidateLifecycleButton",
    "members/com.adobe.dps.viewer.collectionview.view.OperationProgressBar",
    "members/com.adobe.dps.viewer.collectionview.view.OperationProgressWheel",
    "members/com.adobe.dps.viewer.collectionview.view.SplashScreenView",
    "members/com.adobe.dps.viewer.configuration.ConfigurationParser",
    "members/com.adobe.dps.viewer.configuration.ConfigurationService",
    "members/com.adobe.dps.viewer.configuration.LocalSettingsReader",
    "members/com.adobe.dps.viewer.configuration.SettingsService",
    "members/com.adobe.dps.viewer.content.AssetView",
    "members/com.adobe.dps.viewer.content.ContentFactory",
    "members/com.adobe.dps.viewer.content.CrossfadeView",
    "members/com.adobe.dps.viewer.content.HtmlAssetView",
    "members/com.adobe.dps.viewer.content.MediaPlaybackManager",
    "members/com.adobe.dps.viewer.content.MemoryManager",
    "members/com.adobe.dps.viewer.content.PdfAssetView",
    "members/com.adobe.dps.viewer.content.RendererFactory",
    "members/com.adobe.dps.viewer.content.ScrollView2D",
    "members/com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory",
    "members/com.adobe.dps.viewer.content.overlays.BackgroundAudioService",
    "members/com.adobe.dps.viewer.content.overlays.CrossfadeOverlayView",
    "members/com.adobe.dps.viewer.content.overlays.CustomVideoControls",
    "members/com.adobe.dps.viewer.content.overlays.CustomVideoView",
    "members/com.adobe.dps.viewer.content.overlays.FullscreenCustomVideoControls",
    "members/com.adobe.dps.viewer.content.overlays.FullscreenVideoActivity",
    "members/com.adobe.dps.viewer.content.overlays.ImageOverlayView",
    "members/com.adobe.dps.viewer.content.overlays.ImagePanOverlayView",
    "members/com.adobe.dps.viewer.content.overlays.ImageSequenceOverlayView",
    "members/com.adobe.dps.viewer.content.overlays.OverlayFactory",
    "members/com.adobe.dps.viewer.content.overlays.ScrollableFrameOverlayView",
    "members/com.adobe.dps.viewer.content.overlays.SlideshowAnimator",
    "members/com.adobe.dps.viewer.content.overlays.VideoOverlayView",
    "members/com.adobe.dps.viewer.content.overlays.binding.BindingsFactory",
    "members/com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
    "members/com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
    "members/com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService",
    "members/com.adobe.dps.viewer.content.overlays.web.WebOverlayView",
    "members/com.adobe.dps.viewer.downloadmanager.DpsDownloadManager",
    "members/com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnable",
    "members/com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnableFactory",
    "members/com.adobe.dps.viewer.entitlement.DirectEntitlementParser",
    "members/com.adobe.dps.viewer.entitlement.DirectEntitlementService",
    "members/com.adobe.dps.viewer.entitlement.Entitlement",
    "members/com.adobe.dps.viewer.entitlement.EntitlementHelper",
    "members/com.adobe.dps.viewer.entitlement.EntitlementParser",
    "members/com.adobe.dps.viewer.entitlement.EntitlementService",
    "members/com.adobe.dps.viewer.extensibility.application.CQMApplication",
    "members/com.adobe.dps.viewer.extensibility.context.CQMContext",
    "members/com.adobe.dps.viewer.extensibility.entitlement.CQMEntitlement",
    "members/com.adobe.dps.viewer.extensibility.user.CQMUser",
    "members/com.adobe.dps.viewer.glide.DpsContentElementFetcher",
    "members/com.adobe.dps.viewer.glide.DpsOkHttpFetcher",
    "members/com.adobe.dps.viewer.glide.DpsSafeKeyGenerator",
    "members/com.adobe.dps.viewer.image.BitmapFactory",
    "members/com.adobe.dps.viewer.image.BitmapPool",
    "members/com.adobe.dps.viewer.library.settings.AcknowledgementActivity",
    "members/com.adobe.dps.viewer.library.settings.SettingsActivity",
    "members/com.adobe.dps.viewer.library.settings.SettingsFragment",
    "members/com.adobe.dps.viewer.library.settings.StorageSelectorFragment",
    "members/com.adobe.dps.viewer.logging.LoggingService",
    "members/com.adobe.dps.viewer.model.Article",
    "members/com.adobe.dps.viewer.model.Banner",
    "members/com.adobe.dps.viewer.model.CardTemplate",
    "members/com.adobe.dps.viewer.model.Collection",
    "members/com.adobe.dps.viewer.model.CollectionChunks",
    "members/com.adobe.dps.viewer.model.ContentElement",
    "members/com.adobe.dps.viewer.model.DistilledCardTemplate",
    "members/com.adobe.dps.viewer.model.DynamicBanner",
    "members/com.adobe.dps.viewer.model.DynamicContent",
    "members/com.adobe.dps.viewer.model.Entity",
    "members/com.adobe.dps.viewer.model.FilteredCollection",
    "members/com.adobe.dps.viewer.model.FilteredCollectionData",
    "members/com.adobe.dps.viewer.model.Layout",
    "members/com.adobe.dps.viewer.model.PagedChunk",
    "members/com.adobe.dps.viewer.model.Publication",
    "members/com.adobe.dps.viewer.model.SharedResource",
    "members/com.adobe.dps.viewer.model.factory.EntityFactory",
    "members/com.adobe.dps.viewer.model.joins.ArticleSharedResource",
    "members/com.adobe.dps.viewer.model.joins.CollectionElement",
    "members/com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource",
    "members/com.adobe.dps.viewer.model.joins.DynamicContentSharedResource",
    "members/com.adobe.dps.viewer.model.joins.LayoutCardTemplate",
    "members/com.adobe.dps.viewer.model.joins.UnversionedReference",
    "members/com.adobe.dps.viewer.model.preflight.MasterAccount",
    "members/com.adobe.dps.viewer.model.preflight.PreflightPublication",
    "members/com.adobe.dps.viewer.operation.FileListDownloadOperation",
    "members/com.adobe.dps.viewer.operation.Operation",
    "members/com.adobe.dps.viewer.operation.OperationFactory",
    "members/com.adobe.dps.viewer.operation.OperationManager",
    "members/com.adobe.dps.viewer.operation.PersistenceUtils",
    "members/com.adobe.dps.viewer.operation.PurchaseOperation",
    "members/com.adobe.dps.viewer.operation.RefreshEntitlementsOperation",
    "members/com.adobe.dps.viewer.operation.RefreshOffersOperation",
    "members/com.adobe.dps.viewer.operation.SignInOperation",
    "members/com.adobe.dps.viewer.operation.SignOutOperation",
    "members/com.adobe.dps.viewer.operation.VersionedEntityMimeTypes",
    "members/com.adobe.dps.viewer.operation.collection.CollectionElementsDownloadOperationBucket",
    "members/com.adobe.dps.viewer.operation.collection.CollectionLoadElementsOperation",
    "members/com.adobe.dps.viewer.operation.collection.CollectionLoadMoreElementsOperation",
    "members/com.adobe.dps.viewer.operation.collection.CollectionShellInPlaceUpdateOperation",
    "members/com.adobe.dps.viewer.operation.download.ApplicationDownloadManager",
    "members/com.adobe.dps.viewer.operation.download.CollectionDownloadManager",
    "members/com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperation",
    "members/com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperationBucket",
    "members/com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperationList",
    "members/com.adobe.dps.viewer.operation.download.DynamicContentUpdateAndDownloadOperationList",
    "members/com.adobe.dps.viewer.operation.download.DynamicContentUpdateOperationList",
    "members/com.adobe.dps.viewer.operation.download.ManifestJsonDownloadOperation",
    "members/com.adobe.dps.viewer.operation.download.ManifestJsonParseOperation",
    "members/com.adobe.dps.viewer.operation.download.ManifestXmlDownloadOperation",
    "members/com.adobe.dps.viewer.operation.download.ManifestXmlParseOperation",
    "members/com.adobe.dps.viewer.operation.download.RefreshProductIdsOperation",
    "members/com.adobe.dps.viewer.operation.download.SetSharedResourcesOperation",
    "members/com.adobe.dps.viewer.operation.download.SharedResourceDownloadOperation",
    "members/com.adobe.dps.viewer.operation.download.SharedResourceDownloadOperationList",
    "members/com.adobe.dps.viewer.operation.download.SharedResourceJsonDownloadOperation",
    "members/com.adobe.dps.viewer.operation.download.SharedResourceJsonParseOperation",
    "members/com.adobe.dps.viewer.operation.download.SharedResourcesDownloadOperationBucket",
    "members/com.adobe.dps.viewer.operation.download.SharedResourcesDownloadOperationList",
    "members/com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper",
    "members/com.adobe.dps.viewer.operation.pinning.ClearPinFlagsOperation",
    "members/com.adobe.dps.viewer.operation.pinning.PinCollectionArticlesOperation",
    "members/com.adobe.dps.viewer.operation.pinning.PinCollectionBrowsePageOperation",
    "members/com.adobe.dps.viewer.operation.pinning.PinCollectionDynamicBannersOperationList",
    "members/com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList",
    "members/com.adobe.dps.viewer.operation.pinning.PinCollectionPagedChunksOperation",
    "members/com.adobe.dps.viewer.operation.pinning.SetPinInProgressOperation",
    "members/com.adobe.dps.viewer.operation.pinning.SetPinnedOperation",
    "members/com.adobe.dps.viewer.operation.pinning.SetPinnedWithErrorOperation",
    "members/com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperation",
    "members/com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperationList",
    "members/com.adobe.dps.viewer.operation.prefetch.PrefetchCardOperationList",
    "members/com.adobe.dps.viewer.operation.purge.CollectionPurgeOperation",
    "members/com.adobe.dps.viewer.operation.purge.DynamicContentPurgeOperation",
    "members/com.adobe.dps.viewer.operation.purge.PurgeManager",
    "members/com.adobe.dps.viewer.operation.purge.SharedResourcePurgeOperation",
    "members/com.adobe.dps.viewer.operation.purge.UpdateAccessedTimeOperation",
    "members/com.adobe.dps.viewer.operation.refresh.CollectionRefreshOperation",
    "members/com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation",
    "members/com.adobe.dps.viewer.operation.refresh.LayoutRefreshOperation",
    "members/com.adobe.dps.viewer.operation.refresh.SearchRefreshOperation",
    "members/com.adobe.dps.viewer.operation.update.CollectionSharedResourceUpdateCheckOperation",
    "members/com.adobe.dps.viewer.operation.update.CollectionSharedResourceUpdateCheckOperationBucket",
    "members/com.adobe.dps.viewer.operation.update.CollectionUpdateCheckOperation",
    "members/com.adobe.dps.viewer.operation.update.CollectionVisibilityCheckOperation",
    "members/com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation",
    "members/com.adobe.dps.viewer.operation.update.PublicationUpdateCheckOperation",
    "members/com.adobe.dps.viewer.operation.update.SharedResourceUpdateCheckOperation",
    "members/com.adobe.dps.viewer.pdf.PdfManager",
    "members/com.adobe.dps.viewer.persistence.ApplicationOpenHelper",
    "members/com.adobe.dps.viewer.persistence.ModelObjectCache",
    "members/com.adobe.dps.viewer.persistence.PersistenceManager",
    "members/com.adobe.dps.viewer.persistence.UpgradeHelper",
    "members/com.adobe.dps.viewer.placeholder.TestDpsDownloadTaskFragment",
    "members/com.adobe.dps.viewer.placeholder.TestService",
    "members/com.adobe.dps.viewer.placeholder.TestSettingsFragment",
    "members/com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager",
    "members/com.adobe.dps.viewer.preflightview.PreflightDrawerActivity",
    "members/com.adobe.dps.viewer.preflightview.PreflightLoginActivity",
    "members/com.adobe.dps.viewer.preflightview.PreflightModel",
    "members/com.adobe.dps.viewer.preflightview.PreflightProfileActivity",
    "members/com.adobe.dps.viewer.preflightview.PreflightProjectsAdapter",
    "members/com.adobe.dps.viewer.preflightview.PreflightProjectsFragment",
    "members/com.adobe.dps.viewer.proofing.ProofingService",
    "members/com.adobe.dps.viewer.proofing.ProofingUtils",
    "members/com.adobe.dps.viewer.purchasing.GooglePurchasingService",
    "members/com.adobe.dps.viewer.purchasing.PurchasingService",
    "members/com.adobe.dps.viewer.push.DpsFcmListenerService",
    "members/com.adobe.dps.viewer.push.PushService",
    "members/com.adobe.dps.viewer.push.RegistrationIntentService",
    "members/com.adobe.dps.viewer.socialshare.SocialShareService",
    "members/com.adobe.dps.viewer.utils.ActivityLifecycleService",
    "members/com.adobe.dps.viewer.utils.AlertUtils",
    "members/com.adobe.dps.viewer.utils.AmasParser",
    "members/com.adobe.dps.viewer.utils.ArticlesJsonParser",
    "members/com.adobe.dps.viewer.utils.AssetUtils",
    "members/com.adobe.dps.viewer.utils.BackdoorUtils",
    "members/com.adobe.dps.viewer.utils.BitmapUtils",
    "members/com.adobe.dps.viewer.utils.DatabaseUtils",
    "members/com.adobe.dps.viewer.utils.DeviceUtils",
    "members/com.adobe.dps.viewer.utils.DownloadAndParseArticlesJsonOperation",
    "members/com.adobe.dps.viewer.utils.DpsActivity",
    "members/com.adobe.dps.viewer.utils.EntityDeliveryServiceParser",
    "members/com.adobe.dps.viewer.utils.ExceptionUtils",
    "members/com.adobe.dps.viewer.utils.ExtensibilityUtils",
    "members/com.adobe.dps.viewer.utils.ExternalIntentHandler",
    "members/com.adobe.dps.viewer.utils.FileUtils",
    "members/com.adobe.dps.viewer.utils.FontUtils",
    "members/com.adobe.dps.viewer.utils.HttpUtils",
    "members/com.adobe.dps.viewer.utils.MediaUtils",
    "members/com.adobe.dps.viewer.utils.NetworkUtils",
    "members/com.adobe.dps.viewer.utils.NotificationHelper",
    "members/com.adobe.dps.viewer.utils.PdfUtils",
    "members/com.adobe.dps.viewer.utils.PreferencesService",
    "members/com.adobe.dps.viewer.utils.SharedPreferencesFactory",
    "members/com.adobe.dps.viewer.utils.SharedResourceUtils",
    "members/com.adobe.dps.viewer.utils.StorageLocation",
    "members/com.adobe.dps.viewer.utils.StorageLocationFactory",
    "members/com.adobe.dps.viewer.utils.StorageUtils",
    "members/com.adobe.dps.viewer.utils.TimeUtils",
    "members/com.adobe.dps.viewer.utils.UriUtils",
    "members/com.adobe.dps.viewer.utils.ViewUtils",
    "members/com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor",
    "members/com.adobe.dps.viewer.utils.concurrent.NetworkExecutor",
    "members/com.adobe.dps.viewer.utils.concurrent.ThreadUtils",
    "members/com.adobe.dps.viewer.utils.factories.ScrollerFactory",
    "members/com.adobe.dps.viewer.utils.factories.StreamFactory",
    "members/com.adobe.dps.viewer.utils.factories.ViewFactory",
    "members/com.adobe.dps.viewer.web.WebViewUtils",
    "members/com.adobe.dps.viewer.webview.DpsAbstractWebView",
    "members/com.adobe.dps.viewer.webview.DpsCordovaWebViewFactory",
    "members/com.adobe.dps.viewer.webview.DpsPluginJSInterceptor",
    "members/com.adobe.dps.viewer.webview.DpsSystemWebView",
    "members/com.adobe.dps.viewer.webview.DpsSystemWebViewClient",
    "members/com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface",
    "members/com.adobe.dps.viewer.webview.InAppBrowserClient",
    "members/com.adobe.dps.viewer.webview.InAppBrowserFragment",
    "members/com.adobe.dps.viewer.webview.JavascriptEventToViewerGesture",
  };
  private static final Class<?>[] STATIC_INJECTIONS = {
    com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils.class,
    com.adobe.dps.viewer.collectionview.pinning.PinNotificationService.class,
    com.adobe.dps.viewer.entitlement.Entitlement.class,
    com.adobe.dps.viewer.entitlement.EntitlementService.class,
    com.adobe.dps.viewer.model.Article.class,
    com.adobe.dps.viewer.model.Banner.class,
    com.adobe.dps.viewer.model.CardTemplate.class,
    com.adobe.dps.viewer.model.Collection.class,
    com.adobe.dps.viewer.model.CollectionChunks.class,
    com.adobe.dps.viewer.model.ContentElement.class,
    com.adobe.dps.viewer.model.DistilledCardTemplate.class,
    com.adobe.dps.viewer.model.DynamicBanner.class,
    com.adobe.dps.viewer.model.FilteredCollectionData.class,
    com.adobe.dps.viewer.model.Layout.class,
    com.adobe.dps.viewer.model.PagedChunk.class,
    com.adobe.dps.viewer.model.Publication.class,
    com.adobe.dps.viewer.model.SharedResource.class,
    com.adobe.dps.viewer.model.joins.ArticleSharedResource.class,
    com.adobe.dps.viewer.model.joins.CollectionElement.class,
    com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource.class,
    com.adobe.dps.viewer.model.joins.LayoutCardTemplate.class,
    com.adobe.dps.viewer.model.joins.UnversionedReference.class,
    com.adobe.dps.viewer.model.preflight.MasterAccount.class,
    com.adobe.dps.viewer.model.preflight.PreflightPublication.class,
    com.adobe.dps.viewer.pdf.MuPdfLibrary.class,
    com.adobe.dps.viewer.preflightview.PreflightModel.class,
    com.adobe.dps.viewer.proofing.ProofingService.class,
    com.adobe.dps.viewer.utils.DpsActivity.class,
    com.adobe.dps.viewer.utils.PdfUtils.class,
    com.adobe.dps.viewer.utils.UriUtils.class,
  };
  /**
   * Empty, so loading this module brings in no other module. Bindings this module's adapters rely
   * on but do not provide, such as the EntitlementService requested below, must come from other
   * modules given to the graph or from bindings Dagger creates for injectable classes.
   */
  private static final Class<?>[] INCLUDES = {
  };

  /**
   * Dagger invokes this no-argument constructor after loading the class by name. The arguments fix
   * the module class, the two injection lists, the include list and the three flags for every
   * graph that uses this module.
   */
  public ApplicationModule$$ModuleAdapter() {
    // overrides false, complete false (the graph also binds classes by their own adapters),
    // library true (not every binding is used).
    super(com.adobe.dps.viewer.ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * Contributes a binding for each @Provides method of the module.
   */
  @Override
  public void getBindings(BindingsGroup bindings, ApplicationModule module) {
    // Keys are bare Class.getName() strings with no qualifier prefix, so each binding answers only
    // an unqualified request for exactly that type. Dagger does no subtype matching: a field typed
    // Application is served by the Application binding, never by the Context or MainApplication
    // one.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    // Because overrides is false, a second module on the same graph that contributes any of these
    // keys is rejected as a duplicate binding rather than replacing this one.
    bindings.contributeProvidesBinding("com.adobe.dps.viewer.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // Binds the graph type itself, so classes injected here can receive an ObjectGraph like any
    // other dependency. Which graph instance they get is decided entirely inside
    // provideObjectGraph.
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new ProvideObjectGraphProvidesAdapter(module));
    // OkHttpClient, JsonFactory, PurchasingService and ReferralMetrics are the four adapters built
    // with IS_SINGLETON. The others are not cached, so their provide methods run on each request.
    bindings.contributeProvidesBinding("okhttp3.OkHttpClient", new ProvideOkHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.adobe.dps.viewer.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.adobe.dps.viewer.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    // This is the only adapter that declares a dependency. The BindingsGroup stores it unlinked,
    // and its entitlementService field stays null until the linker calls attach.
    bindings.contributeProvidesBinding("com.adobe.dps.viewer.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
  }

  /**
   * A {@code Binding<android.content.Context>} that calls {@link ApplicationModule#provideContext}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    /**
     * Holds the module instance passed to getBindings. All eleven adapters receive that same
     * reference, so any state kept in ApplicationModule is shared by every binding.
     */
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // The arguments are the provision key, the scope flag, and the module class and method name;
      // the last two only label the binding in Dagger's messages. With NOT_SINGLETON, nothing is
      // cached and each request reaches get again.
      super("android.content.Context", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideContext");
      this.module = module;
      // Marks the binding as library, so the graph does not report it as unused when no class
      // injects a Context.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code android.content.Context}.
     */
    @Override
    public Context get() {
      // Forwards straight to provideContext on every call. Whether callers receive one shared
      // Context depends only on what that method returns.
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<android.app.Application>} that calls {@link ApplicationModule#provideApplication}.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application>
      implements Provider<Application> {
    /**
     * Same shared module reference as every other adapter here.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // The key "android.app.Application" matches only injection points typed Application; a
      // Context field never resolves here.
      super("android.app.Application", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideApplication");
      this.module = module;
      // Library flag, so an Application binding that nothing requests is not reported as unused.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code android.app.Application}.
     */
    @Override
    public Application get() {
      // No caching at this level, so each injection of Application calls provideApplication again.
      return module.provideApplication();
    }
  }

  /**
   * A {@code Binding<com.adobe.dps.viewer.MainApplication>} that calls {@link ApplicationModule#provideMainApplication}.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication>
      implements Provider<MainApplication> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // A separate key from Application even though the type names overlap. Code that needs
      // members specific to MainApplication must ask for this exact type to get this binding.
      super("com.adobe.dps.viewer.MainApplication", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code com.adobe.dps.viewer.MainApplication}.
     */
    @Override
    public MainApplication get() {
      // Called on every request, because the binding is not scoped as singleton.
      return module.provideMainApplication();
    }
  }

  /**
   * A {@code Binding<android.content.res.Resources>} that calls {@link ApplicationModule#provideResources}.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources>
      implements Provider<Resources> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Exact-type key for Resources, unscoped, so the graph keeps no copy of the returned object.
      super("android.content.res.Resources", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideResources");
      this.module = module;
      // Library flag: no injection site has to use this binding.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code android.content.res.Resources}.
     */
    @Override
    public Resources get() {
      // Each injection of Resources calls provideResources again, so a change in what that method
      // returns is seen by objects injected later.
      return module.provideResources();
    }
  }

  /**
   * A {@code Binding<dagger.ObjectGraph>} that calls {@link ApplicationModule#provideObjectGraph}.
   */
  public static final class ProvideObjectGraphProvidesAdapter extends ProvidesBinding<ObjectGraph>
      implements Provider<ObjectGraph> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideObjectGraphProvidesAdapter(ApplicationModule module) {
      // Unscoped, so the graph does not hold on to the result. Every object that injects
      // ObjectGraph triggers a new call to provideObjectGraph.
      super("dagger.ObjectGraph", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideObjectGraph");
      this.module = module;
      // Library flag, so the binding is kept even when nothing in the graph requests it.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code dagger.ObjectGraph}.
     */
    @Override
    public ObjectGraph get() {
      // Returns whatever provideObjectGraph yields; this adapter adds no checks and no caching.
      return module.provideObjectGraph();
    }
  }

  /**
   * A {@code Binding<okhttp3.OkHttpClient>} that calls {@link ApplicationModule#provideOkHttpClient}.
   * A singleton: the method runs once.
   */
  public static final class ProvideOkHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient>
      implements Provider<OkHttpClient> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideOkHttpClientProvidesAdapter(ApplicationModule module) {
      // IS_SINGLETON makes the linker wrap this binding. The wrapper calls get only on the first
      // request and hands that same client to every later consumer in the graph.
      super("okhttp3.OkHttpClient", IS_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideOkHttpClient");
      this.module = module;
      // Library flag, so an OkHttpClient binding that nothing injects is not reported as unused.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code okhttp3.OkHttpClient}.
     */
    @Override
    public OkHttpClient get() {
      // Does no caching itself; reuse of one client comes only from the singleton wrapper.
      return module.provideOkHttpClient();
    }
  }

  /**
   * A {@code Binding<com.fasterxml.jackson.core.JsonFactory>} that calls {@link ApplicationModule#provideJsonFactory}.
   * A singleton: the method runs once.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory>
      implements Provider<JsonFactory> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // IS_SINGLETON, so every parser that injects JsonFactory shares the one instance returned by
      // the first call to provideJsonFactory.
      super("com.fasterxml.jackson.core.JsonFactory", IS_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideJsonFactory");
      this.module = module;
      // Library flag, as for the other adapters.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code com.fasterxml.jackson.core.JsonFactory}.
     */
    @Override
    public JsonFactory get() {
      // Reached once per graph through the singleton wrapper; a direct call on this adapter would
      // run provideJsonFactory again.
      return module.provideJsonFactory();
    }
  }

  /**
   * A {@code Binding<com.adobe.dps.viewer.purchasing.PurchasingService>} that calls {@link ApplicationModule#providePurchasingService}.
   * A singleton: the method runs once.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService>
      implements Provider<PurchasingService> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // Consumers ask for the PurchasingService key, so the concrete class they receive is chosen
      // only in providePurchasingService. The singleton flag then gives every consumer that same
      // object.
      super("com.adobe.dps.viewer.purchasing.PurchasingService", IS_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Library flag, so the binding is not reported when unused.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code com.adobe.dps.viewer.purchasing.PurchasingService}.
     */
    @Override
    public PurchasingService get() {
      // The result is cached by the wrapper after the first request, so state held by the service
      // persists for the life of the graph.
      return module.providePurchasingService();
    }
  }

  /**
   * A {@code Binding<com.adobe.dps.viewer.analytics.metrics.ReferralMetrics>} that calls {@link ApplicationModule#provideReferralMetrics}.
   * A singleton: the method runs once.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics>
      implements Provider<ReferralMetrics> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // Singleton-scoped: one ReferralMetrics object per graph, created on first request rather
      // than when the graph is built.
      super("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", IS_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      // Library flag, as elsewhere in this adapter.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code com.adobe.dps.viewer.analytics.metrics.ReferralMetrics}.
     */
    @Override
    public ReferralMetrics get() {
      // Forwards to provideReferralMetrics; the singleton wrapper makes this run for the first
      // request only.
      return module.provideReferralMetrics();
    }
  }

  /**
   * A {@code Binding<com.adobe.dps.viewer.content.overlays.AnimatorSetFactory>} that calls {@link ApplicationModule#provideAnimatorSetFactory}.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory>
      implements Provider<AnimatorSetFactory> {
    /**
     * Same shared module reference.
     */
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Unscoped, so each object that injects AnimatorSetFactory triggers its own call to
      // provideAnimatorSetFactory.
      super("com.adobe.dps.viewer.content.overlays.AnimatorSetFactory", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      // Library flag, so no injection site is required.
      setLibrary(true);
    }

    /**
     * Returns the fully-configured instance of {@code com.adobe.dps.viewer.content.overlays.AnimatorSetFactory}.
     */
    @Override
    public AnimatorSetFactory get() {
      // No caching, so whether factories are shared between overlays depends only on the provide
      // method.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code Binding<com.adobe.dps.viewer.auth.AuthenticationProvider>} that calls {@link ApplicationModule#provideAuthenticationProvider}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider>
      implements Provider<AuthenticationProvider> {
    /**
     * Same shared module reference; provideAuthenticationProvider is called on it with the
     * resolved EntitlementService.
     */
    private final ApplicationModule module;
    /**
     * Stays null until attach runs. The linker calls attach before it hands this binding out, and
     * get depends on that order.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Unscoped, so each request for AuthenticationProvider builds a new result through the
      // provide method.
      super("com.adobe.dps.viewer.auth.AuthenticationProvider", NOT_SINGLETON, "com.adobe.dps.viewer.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      // Library flag, so an AuthenticationProvider binding that nothing injects is not reported.
      setLibrary(true);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The arguments are the key of the needed type, the requester named in the error if no
      // binding is found, and the class loader used to look up that type's adapter. This module
      // does not provide EntitlementService, so the binding has to come from elsewhere in the
      // graph.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Used internally to obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Adds the binding to the provision set because its value is obtained through get. The
      // members-injection set is left empty, since nothing is injected into an existing
      // AuthenticationProvider. Leaving out this add would hide the dependency on
      // EntitlementService from the graph's checks.
      getBindings.add(entitlementService);
    }

    /**
     * Returns the fully-configured instance of {@code com.adobe.dps.viewer.auth.AuthenticationProvider}.
     */
    @Override
    public AuthenticationProvider get() {
      // Because this binding is unscoped, each call first asks the EntitlementService binding for
      // its value and then calls the provide method. The AuthenticationProviders built here share
      // one EntitlementService only if that binding is itself a singleton.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }
}
