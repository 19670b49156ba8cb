/*
 * Singleton that builds the viewer's views and its collection fragment, mostly by inflating layout
 * resources and casting the root view to the expected class. Views that need services after
 * inflation receive them here: the paywall and pin views through postConstruct with the injected
 * fields, and the update pill by registration with the chrome customization. The fields are filled
 * only by member injection after the empty constructor runs, so those three methods need a factory
 * obtained from the injection graph.
 */
package com.adobe.dps.viewer.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.browseview.view.BrowseView;
import com.adobe.dps.viewer.browseview.view.HtmlCardView;
import com.adobe.dps.viewer.browseview.view.ImageCardView;
import com.adobe.dps.viewer.browseview.view.UpdatePill;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.collectionview.paywall.PaywallView;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.pinning.PinView;
import com.adobe.dps.viewer.collectionview.view.ArticleView;
import com.adobe.dps.viewer.collectionview.view.CollectionDrawerLayout;
import com.adobe.dps.viewer.collectionview.view.CollectionView;
import com.adobe.dps.viewer.collectionview.view.EntityView;
import com.adobe.dps.viewer.collectionview.view.SplashScreenView;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.content.ScrollView2D;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory
{
    /**
     * Package-private so the injection adapter in this package can assign it directly; all ten
     * fields stay null until member injection runs.
     */
    @Inject
    PinManager _pinManager;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authModel;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    PurchasingService _purchasingService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    
    @Inject
    public ViewFactory() {
    }
    
    public ScrollView2D createScrollView(final Activity container) {
        // The string is the system service name for LayoutInflater; inflating with a null root
        // yields a detached view with no parent layout params, and the layout's root must be a
        // ScrollView2D or the cast throws.
        final LayoutInflater inflater = (LayoutInflater)container.getSystemService("layout_inflater");
        return (ScrollView2D)inflater.inflate(R.layout.view_scrollview2d, null);
    }
    
    public void inflateVideoOverlayView(final Context context, final ViewGroup container) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        // With a non-null root and no attach flag, inflate adds the layout's views to container
        // directly, which is why nothing is returned; the video controls below work the same way.
        inflater.inflate(R.layout.video_overlay, container);
    }
    
    public void inflateVideoControls(final Context context, final ViewGroup container) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        inflater.inflate(R.layout.video_controls, container);
    }
    
    public ViewGroup createFullscreenVideoView(final Activity container) {
        final LayoutInflater inflater = (LayoutInflater)container.getSystemService("layout_inflater");
        // The root is cast only to ViewGroup, so any container view works as the fullscreen video
        // root.
        final ViewGroup videoView = (ViewGroup)inflater.inflate(R.layout.activity_fullscreen_video, null);
        return videoView;
    }
    
    public ArticleView createArticleView(final Activity activity) {
        return new ArticleView(activity);
    }
    
    public EntityView createBrowseView(final Activity activity) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        return (EntityView)inflater.inflate(R.layout.view_browse_view_container, null);
    }
    
    public SplashScreenView createSplashScreenView(final Activity activity, final ViewGroup container) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        // Passing container with attachToRoot false gives the view the container's layout params
        // without adding it, so the caller must add it; postConstruct runs afterwards because the
        // inflater only calls the view's constructor.
        final SplashScreenView view = (SplashScreenView)inflater.inflate(R.layout.view_splash_screen, container, false);
        view.postConstruct();
        return view;
    }
    
    public PaywallView createPaywallView(final Activity activity, final ViewGroup container, final Collection collection, final ContentElement contentElement) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        final PaywallView view = (PaywallView)inflater.inflate(R.layout.view_paywall, container, false);
        // Beyond inflation, the paywall receives its collection, its content element and eight of
        // the injected services; the pin manager and collection events are not passed.
        view.postConstruct(collection, contentElement, this._entitlementService, this._authModel, this._threadUtils, this._executor, this._settingsService, this._purchasingService, this._deviceUtils, this._chromeCustomization);
        return view;
    }
    
    public UpdatePill createUpdatePill(final Activity activity, final ViewGroup container) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        final UpdatePill view = (UpdatePill)inflater.inflate(R.layout.view_update_pill, container, false);
        // Registering under UPDATE_PILL_STYLE hands the pill to the chrome customization for
        // styling before the caller places it anywhere.
        this._chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE, view);
        return view;
    }
    
    public PinView createPinView(final Activity activity, final ViewGroup container) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        final PinView view = (PinView)inflater.inflate(R.layout.view_pin_button, container, false);
        // The pin button takes its style from the navigation bar descriptor rather than from a
        // style of its own.
        final ChromeStyleDescriptor styleDescriptor = this._chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        view.postConstruct(this._pinManager, this._threadUtils, this._collectionEvents, styleDescriptor);
        return view;
    }
    
    public ImageCardView createImageCardView(final ViewGroup container) {
        // No Activity is passed, so the inflater comes from the container's own Context.
        final LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService("layout_inflater");
        return (ImageCardView)inflater.inflate(R.layout.image_card_view, container, false);
    }
    
    public HtmlCardView createHtmlCardView(final BrowseView parent) {
        // Constructed directly with the parent BrowseView instead of inflated, so no container
        // layout params are applied.
        final HtmlCardView htmlCardView = new HtmlCardView(parent);
        return htmlCardView;
    }
    
    public View createSpinningWheelCardView(final ViewGroup container) {
        // LayoutInflater.from returns the same service the getSystemService calls elsewhere fetch;
        // the root is returned as a plain View.
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());
        return inflater.inflate(R.layout.spinning_wheel, container, false);
    }
    
    public CollectionView createCollectionFragmentLayout(final Activity activity) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        return (CollectionView)inflater.inflate(R.layout.fragment_collection, null);
    }
    
    public CollectionDrawerLayout createCollectionDrawerLayout(final Activity activity) {
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        final CollectionDrawerLayout drawerLayout = (CollectionDrawerLayout)inflater.inflate(R.layout.activity_collection, null);
        // The drawer layout receives its host activity right after inflation, before the caller
        // attaches it anywhere.
        drawerLayout.setActivity(activity);
        return drawerLayout;
    }
    
    public CollectionFragment createCollectionFragment(final FragmentActivity activity, final Bundle savedInstanceState, final String tag) {
        // A null savedInstanceState means a fresh start, so a new fragment is added; otherwise the
        // fragment manager restores the one saved in the bundle, using tag as the bundle key. If
        // the bundle holds no entry for tag, a new fragment is added instead, so the method always
        // returns a fragment.
        CollectionFragment fragment;
        if (savedInstanceState == null) {
            fragment = this.addFragment(activity, tag);
        }
        else {
            final FragmentManager fm = activity.getSupportFragmentManager();
            fragment = (CollectionFragment)fm.getFragment(savedInstanceState, tag);
            if (fragment == null) {
                fragment = this.addFragment(activity, tag);
            }
        }
        return fragment;
    }
    
    private CollectionFragment addFragment(final FragmentActivity activity, final String tag) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        // commit schedules the transaction rather than running it, so the returned fragment is not
        // yet attached when this method returns, and the activity's layout must contain
        // collection_container by the time the transaction executes.
        final FragmentTransaction ft = fm.beginTransaction();
        final CollectionFragment fragment = new CollectionFragment();
        ft.add(R.id.collection_container, fragment, tag);
        ft.commit();
        return fragment;
    }
}
