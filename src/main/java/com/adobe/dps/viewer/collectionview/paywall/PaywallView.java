/*
 * Shows a paywall over an article or collection as a lock screen and a purchase-options screen
 * stacked in one FrameLayout. postConstruct must be called once after inflation. It finds the
 * child views, chooses a PaywallMode from the content element's type, access state, metering and
 * purchasing settings, and wires the click, layout and size listeners. goToPaywallScreen switches
 * screens by toggling child visibility, optionally under a TransitionSet, and updateLayoutParams
 * then moves the status group so it sits above the tap-to-purchase label or the offers list. Offer
 * changes come through an entitlement signal and are applied on the UI thread. The background
 * image URL is built on a background executor, loaded with Glide on the UI thread, and the current
 * screen is kept across save and restore.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.auth.NativeAuthenticationFragment;
import com.adobe.dps.viewer.auth.WebViewAuthenticationFragment;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeTextView;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.entitlement.Offer;
import com.adobe.dps.viewer.glide.DpsGlideUrl;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicSizedImageHref;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.SizeListeningImageView;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link PaywallView} is a multi-screen view used to present paywall information:
 * a lock screen and a purchase options screen.
 *
 * The paywall runs in one of three modes:
 * 1. PROTECTED (article or collection)
 *      Shows the lock screen and then the offers screen.
 *
 * 2. METERED Article
 *      Shows the metering status on the lock screen.
 *
 * 3. OFFERS_DIALOG Collection
 *      Goes straight to the offers screen.
 */
public class PaywallView
    extends FrameLayout
        implements HasOnGestureListener,
                   HasOnDoubleTapListener {

    /**
     * Bottom margin of the tap-to-purchase label on the lock screen, in pixels. It is read once
     * from the application's resources when the class loads, and getDimension's float is truncated
     * to an int.
     */
    final static private int MARGIN_BOTTOM
        = (int) MainApplication.getAppContext().getResources()
                    .getDimension(R.dimen.paywall_margin_bottom_non_hit_region);
    /**
     * Bottom margin of the tap-to-purchase label on the purchase-options screen: the lock-screen
     * margin plus the translate dimension. The larger margin lifts the label by that many pixels,
     * and on Lollipop and above ChangeBounds animates the move.
     */
    final static private int TAP_TO_PURCHASE_MARGIN_BOTTOM_END =
        PaywallView.MARGIN_BOTTOM +
        (int)MainApplication.getAppContext().getResources()
                .getDimension(R.dimen.paywall_tap_to_purchase_translate_y_on_transition);

    /**
     * Guards postConstruct so the listeners and the signal subscription are never registered
     * twice.
     */
    private boolean _hasPostConstructed = false;
    /**
     * Holds three states. null means updateAuthenticationState has not run yet, so its first call
     * always applies the sign-in visibility and status text.
     */
    private Boolean _showSignInOption = null;
    /**
     * Set by the transition and animator listeners. Animated calls to goToPaywallScreen return
     * early while it is true.
     */
    private boolean _isAnimating = false;
    private Collection _collection = null;
    private ContentElement<?> _contentElement = null;
    /**
     * Lets loadImage start at most one load per view size. compareAndSet flips it to true, and the
     * size listener resets it to false when the image view gets a new nonzero size.
     */
    private AtomicBoolean _hasLoadedImage = new AtomicBoolean(false);
    /**
     * Stays null until postConstruct, and stays null if the content element is neither an Article
     * nor a Collection, in which case no mode-specific branch runs.
     */
    private PaywallMode _paywallMode = null;
    private View _offersViewGroup = null;
    private View _statusViewGroup = null;
    private ChromeTextView _statusTitleTextView = null;
    private ChromeTextView _statusSubtextTextView = null;
    private View _signInViewGroup = null;
    private ChromeTextView _alreadySubscribedTextView;
    private ChromeTextView _signInTextView;
    private ChromeTextView _tapToPurchaseView = null;
    private ImageView _closeView = null;
    private ImageView _lockView = null;
    private OffersRecyclerView _offersRecyclerView = null;
    private View _gradientView = null;
    private SizeListeningImageView _backgroundImageView = null;
    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils _threadUtils = null;
    private BackgroundExecutor _executor = null;
    private SettingsService _settingsService = null;
    private DeviceUtils _deviceUtils = null;
    private ChromeCustomization _chromeCustomization = null;
    private PurchasingService _purchasingService = null;

    /**
     * The same instance serves as both the gesture listener and the double-tap listener returned
     * below.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener
            = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {

            // prevent onDoubleTap and other gestures
            return true;
        }
    };

    /**
     * Set on detach in PROTECTED and OFFERS_DIALOG modes after the offers handler is removed. It
     * tells onAttachedToWindow to re-subscribe and refresh once.
     */
    private boolean _needsUpdateOnReAttach = false;

    /**
     * Receives the set of offer ids from the entitlement service's offers-changed signal. The
     * paywall refreshes only when that set matches this collection's product ids exactly, and the
     * UI work is posted through updateOffersOnUiThread.
     */
    private final Signal.Handler<Set<String>> _offersChangedHandler
            = new Signal.Handler<Set<String>>() {

        @Override
        public void onDispatch(Set<String> offerIds) {
            // Set equality ignores order and duplicates. For example, product ids [a, b, a] become
            // {a, b}, which matches a dispatch of {b, a} but not one of {a}.
            if (offerIds.equals(ImmutableSet.copyOf(_collection.getProductIds()))) {
                updateOffersOnUiThread();
            }
        }
    };

    /**
     * Only inflates the FrameLayout. Every field stays null until postConstruct runs.
     */
    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Injects the services, finds the children by id, and sets up the paywall for the given
     * content element. The ids looked up here must exist in the inflated layout, because the
     * results are cast and dereferenced at once. The collection argument is used for articles, and
     * a Collection content element replaces it.
     */
    public void postConstruct(Collection collection,
                              ContentElement<?> contentElement,
                              EntitlementService entitlementService,
                              AuthenticationModel authenticationModel,
                              ThreadUtils threadUtils,
                              BackgroundExecutor executor,
                              SettingsService settingsService,
                              PurchasingService purchasingService,
                              DeviceUtils deviceUtils,
                              ChromeCustomization chromeCustomization) {

        // A second call throws before any field is touched, so the first setup stays intact.
        if (_hasPostConstructed) {
            throw new IllegalStateException("Must only call postConstruct once");
        }
        _hasPostConstructed = true;
        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _chromeCustomization = chromeCustomization;
        _purchasingService = purchasingService;

        _offersViewGroup = dpsFindViewById(R.id.paywall_offers_container);
        _statusTitleTextView = (ChromeTextView)dpsFindViewById(R.id.paywall_status_title);
        _statusSubtextTextView = (ChromeTextView)dpsFindViewById(R.id.paywall_status_subtext);
        _signInViewGroup = dpsFindViewById(R.id.paywall_sign_in_container);
        _offersRecyclerView = (OffersRecyclerView)dpsFindViewById(R.id.paywall_offers_recycler_view);
        _closeView = (ImageView)dpsFindViewById(R.id.paywall_close);
        _tapToPurchaseView = (ChromeTextView)dpsFindViewById(R.id.paywall_tap_to_purchase);
        _backgroundImageView = (SizeListeningImageView)dpsFindViewById(R.id.paywall_background_image);
        _alreadySubscribedTextView = (ChromeTextView)dpsFindViewById(R.id.subscribed);
        _signInTextView = (ChromeTextView)dpsFindViewById(R.id.sign_in);
        _lockView = (ImageView)dpsFindViewById(R.id.paywall_lock_icon);
        _signInTextView.setTextType(ChromeTextView.TYPE_HYPERLINK);
        _statusSubtextTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
        // Hands these text views to the chrome customization so they take the paywall style.
        _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE,
                _statusTitleTextView,
                _statusSubtextTextView,
                _alreadySubscribedTextView,
                _signInTextView);

        // Recomputes the status position whenever this view's measured height changes.
        // updateLayoutParams calls setLayoutParams, which requests another layout. Comparing
        // against the previous height lets that extra pass end without recalculating again.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            int _previousHeight = 0;
            @Override
            public void onLayoutChange(View v,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom) {

                int newHeight = getMeasuredHeight();
                if (newHeight != _previousHeight) {
                    _previousHeight = newHeight;
                    updateLayoutParams();
                }
            }
        });

        // A new nonzero size invalidates the loaded image, because its URL was chosen for the old
        // width and height. A zero width or height is ignored, since loadImage would refuse it
        // anyway.
        _backgroundImageView.setOnSizeChangedListener(new SizeListeningImageView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                // Reload the image for the new size.
                if (w > 0 && h > 0) {
                    _hasLoadedImage.set(false);
                    loadImage();
                }
            }
        });

        // Tracks the offers container's own height, which can change without this view's height
        // changing, for example when the adapter gets new offers. The status group is then moved
        // to stay above it.
        _offersViewGroup.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {
                int newHeight = _offersViewGroup.getMeasuredHeight();
                if (newHeight != _previousHeight) {
                    _previousHeight = newHeight;
                    updateLayoutParams();
                }
            }
        });

        // Opens the sign-in dialog over the current activity, as a web view or a native fragment
        // depending on the entitlement service setting.
        _signInViewGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = MainApplication.getCurrentActivity();
                if(_entitlementService.isAuthenticationUsingWebView()) {
                    WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                }
                else {
                    NativeAuthenticationFragment.showAuthenticationDialog(activity);
                }
            }
        });

        _tapToPurchaseView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
        // Without a purchasing service, and when authentication is available, the tap-to-purchase
        // label becomes a second sign-in entry point. In every other case it opens the purchase
        // options with animation.
        if (_purchasingService == null && authenticationModel.hasAuthentication()) {
            _tapToPurchaseView.setText(R.string.paywall_sign_in);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if(_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                    else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                }
            });
        }
        else {
            _tapToPurchaseView.setText(R.string.paywall_purchase_options);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // Assigned here for the article case. When the content element is itself a Collection, it
        // is replaced further down.
        _collection = collection;
        _statusViewGroup = dpsFindViewById(R.id.paywall_status_text_container);
        _gradientView = dpsFindViewById(R.id.paywall_gradient);

        // A null custom drawable keeps the close and lock images already set in the layout. The
        // gradient gets an explicit fallback to its default resource instead.
        Drawable subscribedDrawable = _chromeCustomization.getCustomDrawable(
            ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_close, false);

        Drawable lockDrawable = _chromeCustomization.getCustomDrawable(
            ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_lock, false);

        Drawable gradientDrawable = _chromeCustomization.getCustomDrawable(
            ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_gradient, true);

        if (subscribedDrawable != null) {
            _closeView.setImageDrawable(subscribedDrawable);
        }
        if (lockDrawable != null) {
            _lockView.setImageDrawable(lockDrawable);
        }
        if (gradientDrawable != null) {
            _gradientView.setBackground(gradientDrawable);
        } else {
            _gradientView.setBackgroundResource(R.drawable.paywall_gradient);
        }

        // Mode selection. An Article becomes METERED only if its access state is METERED and
        // metering is enabled, and PROTECTED otherwise. A Collection becomes OFFERS_DIALOG only
        // with a purchasing service and a visible filtered collection, and PROTECTED otherwise.
        if (contentElement instanceof Article) {
            if (((Article)contentElement).getAccessState() == AccessState.METERED
                    &&  entitlementService.isMeteringEnabled()) {
                _paywallMode = PaywallMode.METERED;
                _statusViewGroup.setVisibility(View.VISIBLE);
            }
            else {
                _paywallMode = PaywallMode.PROTECTED;
                dpsFindViewById(R.id.paywall_lock_icon).setVisibility(View.VISIBLE);
                // Update the status title with the app name
                _statusTitleTextView.setText(deviceUtils.getApplicationLabel());
                // Only a protected article subscribes to offer changes here. A metered article
                // never subscribes.
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            }

            // One-shot listener. updateLayoutParams subtracts the label's measured height, so it
            // waits for the first nonzero height, removes itself, and then positions the status
            // group once.
            _tapToPurchaseView.addOnLayoutChangeListener(new OnLayoutChangeListener(){

                @Override
                public void onLayoutChange(View v,
                                           int left,
                                           int top,
                                           int right,
                                           int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight,
                                           int oldBottom) {

                    if (_tapToPurchaseView.getMeasuredHeight() > 0) {
                        _tapToPurchaseView.removeOnLayoutChangeListener(this);
                        updateLayoutParams();
                    }
                }
            });

            // Chooses the metering subtext from the period string. "day", "week" and "month" get
            // specific texts, and any other value, including null, keeps the default. Calling
            // equals on the literal avoids a null dereference.
            if (_paywallMode == PaywallMode.METERED) {
                _statusTitleTextView.setText(R.string.paywall_metering_status_title);
                String meteringPeriod = entitlementService.getMeteringPeriod();
                int subtextId =  R.string.paywall_metering_status_subtext_default;
                if ("day".equals(meteringPeriod)) {
                    subtextId = R.string.paywall_metering_status_subtext_daily;
                }
                else if ("week".equals(meteringPeriod)) {
                    subtextId = R.string.paywall_metering_status_subtext_weekly;
                }
                else if ("month".equals(meteringPeriod)) {
                    subtextId = R.string.paywall_metering_status_subtext_monthly;
                }
                _statusSubtextTextView.setText(subtextId);
            }

            // In article modes the close button returns to the lock screen with animation.
            _closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPaywallScreen(PaywallScreen.LOCK, true);
                }
            });

            _offersRecyclerView.setCustomGesturesEnabled(true);
            _offersRecyclerView.setAdapter(new OffersAdapter(_collection,
                    true,
                    entitlementService,
                    _executor,
                    _chromeCustomization,
                    _purchasingService));
        }
        else if (contentElement instanceof Collection) {

            _collection = (Collection)contentElement;
            // The cast runs only when a purchasing service exists, because && short-circuits, and
            // it then requires the Collection to be a FilteredCollection.
            if (_purchasingService != null && ((FilteredCollection)_collection).isVisible()) {
                _paywallMode = PaywallMode.OFFERS_DIALOG;
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
                _statusViewGroup.setVisibility(View.VISIBLE);
                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
                _statusSubtextTextView.setText(R.string.paywall_dialog_subtext);
                // The offers dialog has no lock screen to return to, so the close button is
                // removed. The gradient and the tap-to-purchase label start hidden, and
                // onAttachedToWindow moves straight to the purchase options.
                _closeView.setVisibility(View.GONE);
                _gradientView.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersRecyclerView.setCustomGesturesEnabled(false);
                _offersRecyclerView.setAdapter(new OffersAdapter(_collection,
                        false,
                        entitlementService,
                        _executor,
                        _chromeCustomization,
                        _purchasingService));
            }
            else {
                // A protected collection gets no offers adapter and subscribes to no offers signal
                // here. Its close button still returns to the lock screen.
                _paywallMode = PaywallMode.PROTECTED;
                updateStatusTextForProtectedCollection();
                _closeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPaywallScreen(PaywallScreen.LOCK, true);
                    }
                });
            }
        }
        // Registers the status views again, this time together with the tap-to-purchase label,
        // whose text and visibility have now been set for the chosen mode.
        _statusSubtextTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
        chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE,
                _statusTitleTextView,
                _statusSubtextTextView,
                _tapToPurchaseView);
    }

    /**
     * Re-subscribes to offer changes after a detach and refreshes the offers that may have changed
     * in the meantime.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
            // Posted instead of called directly, so the screen change runs on a later turn of the
            // message queue, after attach has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // Offer change updates are not processed while detached, so catch up on reattach.
        if (_needsUpdateOnReAttach) {
            _needsUpdateOnReAttach = false;
            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            updateOffersOnUiThread();
        }
    }

    /**
     * Removes the offers handler while detached and marks the view to catch up on the next attach.
     * METERED mode never subscribes, so it is skipped.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (_paywallMode == PaywallMode.PROTECTED || _paywallMode == PaywallMode.OFFERS_DIALOG) {
            _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
            _needsUpdateOnReAttach = true;
        }
    }

    /**
     * Derives the screen from the first screen's visibility. VISIBLE means LOCK, and INVISIBLE or
     * GONE mean PURCHASE_OPTIONS. onSaveInstanceState relies on this.
     */
    private PaywallScreen getPaywallScreen() {
        return dpsFindViewById(R.id.paywall_first_screen).getVisibility() == View.VISIBLE ?
            PaywallScreen.LOCK : PaywallScreen.PURCHASE_OPTIONS;
    }

    /**
     * Single lookup path used for every child view in this class.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Switches between the lock screen and the purchase options by setting visibilities and the
     * tap-to-purchase margin, then repositions the status group. When animate is true, the changes
     * made below are animated by a transition started first. When it is false, for example on
     * restore, they apply at once and the _isAnimating guard is bypassed.
     */
    @SuppressLint("NewApi")
    private void goToPaywallScreen(PaywallScreen paywallScreen, boolean animate) {
        final View firstScreenView = dpsFindViewById(R.id.paywall_first_screen);

        final boolean isLollipopAndAbove =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                 "PaywallView@%x.goToPaywallScreen(%s, %s)",
                 hashCode(),
                 paywallScreen,
                 animate );

        if (animate) {
            // Drops animated requests while a transition runs, so repeated taps cannot start
            // overlapping transitions.
            if (_isAnimating) {
                return;
            }
            final TransitionSet transition = new TransitionSet();
            transition.setDuration(500);

            /*
             Animate the following views:
             1. The first screen. For the lock screen the animation will handle the
             pull down of the first screen. For the purchase options screen this
             handles the pull up of the first screen.
             2. TapToPurchase: Animate layout to match the new constraints
             3. Status TextView: Animate layout to match the new constraints
             4. The purchase options: Simple slide up
             5. The gradient: Fade
             */
            final Fade alphaTransition = new Fade();

            // Only in the OFFERS_DIALOG mode does the gradient view fade in/out
            if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                // When no target is added, as in the other modes, the Fade applies to every view
                // whose visibility changes.
                alphaTransition.addTarget(_gradientView);
            }

            transition.addTransition(alphaTransition);

            // Below Lollipop only the fade runs, and the status group is repositioned when the
            // transition ends instead.
            if (isLollipopAndAbove) {
                final Slide firstScreenVerticalSlide = new Slide(Gravity.TOP);
                firstScreenVerticalSlide.addTarget(firstScreenView);
                transition.addTransition(firstScreenVerticalSlide);

                final ChangeBounds tapToPurchasePositionTransition = new ChangeBounds();
                tapToPurchasePositionTransition.addTarget(_tapToPurchaseView);
                transition.addTransition(tapToPurchasePositionTransition);

                final ChangeBounds statusGroupPositionTransition = new ChangeBounds();
                statusGroupPositionTransition.addTarget(_statusViewGroup);
                transition.addTransition(statusGroupPositionTransition);

                final Slide purchaseOptionsViewVerticalSlide = new Slide(Gravity.BOTTOM);
                purchaseOptionsViewVerticalSlide.addTarget(_offersViewGroup);
                transition.addTransition(purchaseOptionsViewVerticalSlide);
            }

            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart( final Transition transition ) {
                    _isAnimating = true;
                }
                @Override
                public void onTransitionEnd( final Transition transition ) {
                    _isAnimating = false;
                    if (!isLollipopAndAbove && paywallScreen == PaywallScreen.LOCK) {
                        // Since ChangeBounds is not available we have to update the layout params
                        // after the slide transition has finished
                        updateLayoutParams();
                    }
                }
                @Override
                public void onTransitionCancel( final Transition transition ) {
                    _isAnimating = false;
                }
                @Override
                public void onTransitionPause( final Transition transition ) {
                }
                @Override
                public void onTransitionResume( final Transition transition ) {
                }
            });
            // Captures the current state of this view tree, so the visibility and layout-param
            // changes made below in the same frame are animated by the transition set.
            TransitionManager.beginDelayedTransition(this, transition);
        }

        switch (paywallScreen) {
            case LOCK:
                firstScreenView.setVisibility(View.VISIBLE);
                _tapToPurchaseView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the offers container in layout, and
                // updateLayoutParams branches on exactly this visibility.
                _offersViewGroup.setVisibility(View.INVISIBLE);
                // in PROTECTED mode the status view group is hidden on the lock screen
                if (_paywallMode == PaywallMode.PROTECTED) {
                    // Other modes keep the status text visible on the lock screen, for example the
                    // metering status.
                    _statusViewGroup.setVisibility(View.INVISIBLE);
                }

                // Restores the lock-screen margin and repositions the status group from it. Below
                // Lollipop this waits until the transition ends.
                if (isLollipopAndAbove) {
                    final FrameLayout.LayoutParams layoutParams =
                        (LayoutParams) _tapToPurchaseView.getLayoutParams();
                    layoutParams.bottomMargin = MARGIN_BOTTOM;
                    _tapToPurchaseView.setLayoutParams(layoutParams);
                    updateLayoutParams();
                }
                break;
            case PURCHASE_OPTIONS:
                firstScreenView.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersViewGroup.setVisibility(View.VISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.VISIBLE);
                }

                // the offers dialog starts with the gradient hidden
                if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                    // With the fade targeting the gradient in this mode, this brings the gradient
                    // in behind the offers.
                    _gradientView.setVisibility(View.VISIBLE);
                } else if (isLollipopAndAbove) {
                    final FrameLayout.LayoutParams layoutParams =
                        (LayoutParams) _tapToPurchaseView.getLayoutParams();
                    // Raising the margin makes ChangeBounds move the label up while it fades out.
                    layoutParams.bottomMargin = TAP_TO_PURCHASE_MARGIN_BOTTOM_END;
                    _tapToPurchaseView.setLayoutParams(layoutParams);
                }
                // Runs with the offers container now VISIBLE, so the status group is placed
                // directly above the offers list.
                updateLayoutParams();
                break;
            default:
                // No current PaywallScreen value reaches this line. It throws for any constant
                // added later without its own case.
                throw new IllegalArgumentException("Unhandled screen type: " + paywallScreen);
        }
    }

    /**
     * Sets the status group's top margin from measured heights. Offers visible: with a parent of
     * 2000 and a status of 300, 1700 remains; offers measuring 900 get height 900 and the margin
     * is 2000-900-300=800, and offers measuring 2500 are clamped to 1700 and the margin becomes 0.
     * Lock screen: with a bottom margin of 100 and a label of 60, the margin is
     * 2000-100-60-300=1540.
     */
    private void updateLayoutParams() {
        final FrameLayout.LayoutParams statusViewGroupParams =
                (FrameLayout.LayoutParams) _statusViewGroup.getLayoutParams();
        if (_offersViewGroup.getVisibility() == View.VISIBLE) {
            final int statusViewGroupMeasuredHeight = _statusViewGroup.getMeasuredHeight();
            final int offersViewGroupHeight = getMeasuredHeight() - statusViewGroupMeasuredHeight;

            // AT_MOST lets the offers container report its content height without exceeding the
            // space left under the status group.
            _offersViewGroup.measure(LayoutParams.MATCH_PARENT,
                    MeasureSpec.makeMeasureSpec(offersViewGroupHeight, MeasureSpec.AT_MOST));

            final FrameLayout.LayoutParams offersViewGroupParams =
                    (LayoutParams) _offersViewGroup.getLayoutParams();

            offersViewGroupParams.height =
                    Math.min(_offersViewGroup.getMeasuredHeight(), offersViewGroupHeight);

            statusViewGroupParams.topMargin =
                    getMeasuredHeight() - offersViewGroupParams.height - statusViewGroupMeasuredHeight;

            _offersViewGroup.setLayoutParams(offersViewGroupParams);
        }
        else {
            final FrameLayout.LayoutParams tapToPurchaseParams =
                    (LayoutParams) _tapToPurchaseView.getLayoutParams();
            statusViewGroupParams.topMargin = getMeasuredHeight() - tapToPurchaseParams.bottomMargin
                    - _tapToPurchaseView.getMeasuredHeight() - _statusViewGroup.getMeasuredHeight();
        }

        _statusViewGroup.setLayoutParams(statusViewGroupParams);
    }

    /**
     * Dismisses the paywall and ends with this view GONE. On Lollipop and above a circular reveal
     * shrinks from the center over 700 ms, starting at a radius of half the larger dimension, for
     * example 1920/2=960 on a 1080x1920 view. Earlier versions fade out instead.
     */
    @SuppressLint("NewApi")
    public void hidePaywall() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
            Animator animator =
                    ViewAnimationUtils.createCircularReveal(this,
                            getMeasuredWidth() /2, getMeasuredHeight() / 2,
                            radius, 0);
            animator.setDuration(700);
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    _isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The reveal only clips drawing, so visibility must be set once it finishes or
                    // the view would reappear at full size.
                    PaywallView.this.setVisibility(View.GONE);
                    _isAnimating = false;
                    PaywallView.this.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    _isAnimating = false;
                }
            });

            animator.start();
        }
        else {
            Fade transition = new Fade();
            transition.setDuration(700);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart( final Transition transition ) {
                    _isAnimating = true;
                }
                @Override
                public void onTransitionEnd( final Transition transition ) {
                    _isAnimating = false;
                    PaywallView.this.clearAnimation();
                }
                @Override
                public void onTransitionCancel( final Transition transition ) {
                    _isAnimating = false;
                }
                @Override
                public void onTransitionPause( final Transition transition ) {
                }
                @Override
                public void onTransitionResume( final Transition transition ) {
                }
            });
            // Setting GONE right after beginDelayedTransition makes the Fade animate the
            // disappearance.
            TransitionManager.beginDelayedTransition(this, transition);
            PaywallView.this.setVisibility(View.GONE);
        }
    }

    private enum PaywallMode {
        PROTECTED,
        METERED,
        OFFERS_DIALOG
    }

    /**
     * Saved by ordinal in PaywallSavedState, so reordering these constants changes how existing
     * saved states restore.
     */
    private enum PaywallScreen {
        LOCK,
        PURCHASE_OPTIONS
    }

    /**
     * Replaces the element whose thumbnail is shown and tries a load. loadImage starts one only if
     * no image has been loaded for the current size and the view already has a size.
     */
    public void setContentElement(ContentElement<?> contentElement) {
        _contentElement = contentElement;
        loadImage();
    }

    public void setTitle(String title) {
        ChromeTextView titleTextView = (ChromeTextView)dpsFindViewById(R.id.paywall_title);
        titleTextView.setText(title);
        _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, titleTextView);
    }

    /**
     * A null or empty author hides the author line. Otherwise the name is formatted into the
     * paywall_author string resource.
     */
    public void setAuthor(String author) {
        View authorView = dpsFindViewById(R.id.paywall_author);
        if (author != null && !author.isEmpty()) {
            authorView.setVisibility(View.VISIBLE);

            ChromeTextView authorTextView = (ChromeTextView)authorView;
            authorTextView.setText(String.format(getResources().getString(R.string.paywall_author), author));
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, authorTextView);
        }
        else {
            authorView.setVisibility(View.GONE);
        }
    }

    /**
     * The sign-in option applies when authentication is available and the user is not signed in.
     * The status text, sign-in visibility and layout are updated only on the first call or when
     * that result changes, so repeated calls with the same state do nothing.
     */
    public void updateAuthenticationState() {
        final boolean showSignInOption =
                _authenticationModel.hasAuthentication() &&
                !_authenticationModel.isSignedIn();

        if (_showSignInOption == null || _showSignInOption != showSignInOption) {
            _showSignInOption = showSignInOption;

            if (_paywallMode == PaywallMode.PROTECTED) {
                if (_contentElement instanceof Article) {
                    updateStatusTextForProtectedArticle();
                }
                else if (_contentElement instanceof Collection) {
                    updateStatusTextForProtectedCollection();
                }
            }

            _signInViewGroup.setVisibility(showSignInOption ? View.VISIBLE : View.GONE);
            updateLayoutParams();
        }
    }

    /**
     * Picks the protected-article subtext. With the sign-in option shown, the protected text is
     * used. Otherwise the unavailable text is used when the collection has no offers (null or
     * empty), and the with-offers variant when it has at least one.
     */
    private void updateStatusTextForProtectedArticle() {

        if (_paywallMode == PaywallMode.PROTECTED) {
            // _showSignInOption is unboxed here, so updateAuthenticationState must already have
            // set it.
            if (_showSignInOption) {
                _statusSubtextTextView.setText(R.string.paywall_protected_article_subtext);
            }
            else {
                final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                if (offers == null || offers.isEmpty()) {
                    _statusSubtextTextView.setText(R.string.paywall_article_unavailable_subtext);
                }
                else {
                    _statusSubtextTextView.setText(
                            R.string.paywall_article_unavailable_with_offers_subtext);
                }
            }
        }
    }

    /**
     * Shows the lock icon and the first screen. When the user is signed in, the status group also
     * shows the unavailable title and subtext and the tap-to-purchase label is hidden. When not
     * signed in, nothing else changes.
     */
    private void updateStatusTextForProtectedCollection() {
        dpsFindViewById(R.id.paywall_lock_icon).setVisibility(View.VISIBLE);
        dpsFindViewById(R.id.paywall_first_screen).setVisibility(View.VISIBLE);

        if (_authenticationModel.isSignedIn()){
            _statusViewGroup.setVisibility(View.VISIBLE);
            _statusTitleTextView.setText(R.string.paywall_collection_unavailable_title);
            _statusSubtextTextView.setText(R.string.paywall_collection_unavailable_subtext);
            _tapToPurchaseView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the UI thread through ThreadUtils. It fetches the current offers, refreshes the
     * article status text, passes the offers to the adapter if one is set (a protected collection
     * has none), and repositions the status group for the new list height.
     */
    private void updateOffersOnUiThread() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                DpsLog.d(DpsLogCategory.OFFERS,
                        "Offers changed. Updating paywall offers for element " +
                                "%s to %s",
                        _collection.getId(),
                        offers);

                updateStatusTextForProtectedArticle();
                final OffersAdapter offersAdapter =
                        (OffersAdapter) _offersRecyclerView.getAdapter();
                if (offersAdapter != null) {
                    offersAdapter.setOffers(offers);
                }
                updateLayoutParams();
            }
        });
    }

    /**
     * All four conditions must hold, and compareAndSet comes last so the flag is only consumed
     * when a load really starts. Checked first, it would be set to true while the view had no
     * size, and no image would ever load for that size.
     */
    private void loadImage() {
        if (_contentElement != null &&
            _backgroundImageView.getWidth() > 0 &&
            _backgroundImageView.getHeight() > 0 &&
            _hasLoadedImage.compareAndSet(false, true)) {
            // URL building runs on the executor. createDeliveryUrl can throw IOException, which is
            // logged below.
            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        // Asks for a thumbnail sized to the view's current width and height,
                        // scaled by the device's image size percent.
                        final String url = _settingsService.createDeliveryUrl(
                                _contentElement.getSelfHref(),
                                _contentElement.getDynamicThumbnailHref().getHrefForSize(
                                        _backgroundImageView.getWidth(),
                                        _backgroundImageView.getHeight(),
                                        _deviceUtils.getImageSizePercent()));
                        /*
                         * If the collection has a background image, fall back to the collection
                         * thumbnail at its default size when the downsized image can't be loaded.
                         */
                        final DynamicSizedImageHref backgroundImageFullSize =
                            _collection.getDynamicBackgroundHref();
                        // A fallback is built only when the collection has a background href, and
                        // it uses the collection thumbnail's default href. It is dropped when it
                        // equals the primary URL.
                        String fallbackUrl = null;
                        if (backgroundImageFullSize != null) {
                            fallbackUrl = _settingsService.createDeliveryUrl(
                                            _collection.getSelfHref(),
                                            _collection.getDynamicThumbnailHref().getDefaultHref());
                            if (fallbackUrl.equals(url)) {
                                // A fallback Url equal to the url is not needed
                                fallbackUrl = null;
                            }
                        }
                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching paywall background %s", url);
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "paywall %s x %s url: %s",
                            _backgroundImageView.getWidth(),
                            _backgroundImageView.getHeight(),
                            url);
                        // Final copies so the UI-thread runnable can capture them.
                        final String thumbnailUrl = url;
                        final String fullSizeImageUrl = fallbackUrl;
                        _threadUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                if (thumbnailUrl != null) {
                                    // The context must be an Activity. Glide rejects loads for a
                                    // destroyed activity, so the load is skipped if the paywall
                                    // outlived it.
                                    final Activity activity = (Activity)getContext();
                                    if(activity != null && !activity.isDestroyed()) {
                                        final DrawableRequestBuilder builder = Glide.with(activity)
                                                .load(new DpsGlideUrl(_contentElement, null,
                                                                                  thumbnailUrl,
                                                                                  fullSizeImageUrl));
                                        // centerCrop fills the background while keeping the aspect
                                        // ratio. SOURCE caches the original downloaded data on
                                        // disk instead of the transformed result.
                                        builder.centerCrop();
                                        builder.crossFade();
                                        builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                                        builder.into(_backgroundImageView);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        // _hasLoadedImage stays true after a failure, so no new attempt is made
                        // until the next size change resets it.
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
                                 e,
                                 "Failed to get paywall thumbnail url");
                    }
                }
            });
        }
    }

    /**
     * Returns the same listener that claims every onDown.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Saves only which screen is showing, read from the first screen's visibility, on top of the
     * FrameLayout state.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final PaywallSavedState paywallSavedState =
                new PaywallSavedState(super.onSaveInstanceState());

        paywallSavedState._paywallScreen = getPaywallScreen();

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                 "%s(%x).onSaveInstanceState(%x)",
                 PaywallView.class.getSimpleName(),
                 hashCode(),
                 paywallSavedState.hashCode() );

        return paywallSavedState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable savedState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                 "%s(%x).onRestoreInstanceState(%x)",
                 PaywallView.class.getSimpleName(),
                 hashCode(),
                 savedState != null ? savedState.hashCode() : 0 );

        // Hands the superclass its own wrapped state. A Parcelable that is not an AbsSavedState is
        // passed through unchanged.
        super.onRestoreInstanceState(
           (savedState instanceof AbsSavedState) ?
             ((AbsSavedState) savedState).getSuperState() :
             savedState );

        if (savedState instanceof PaywallSavedState) {
            // Restore view state
            final PaywallSavedState paywallSavedState = (PaywallSavedState)savedState;
            // Restores without animation, so the saved screen appears immediately and the
            // _isAnimating guard is skipped.
            goToPaywallScreen(paywallSavedState._paywallScreen, false);
        }

    }

    /**
     * Parcel layout: the superclass state, then one int holding the PaywallScreen ordinal. Reads
     * and writes must stay in that order.
     */
    static class PaywallSavedState extends BaseSavedState {

        /**
         * A ClassLoaderCreator, so the parcel can supply the class loader for the nested
         * superclass state. The single-argument path uses a null loader.
         */
        public static final Creator<PaywallSavedState> CREATOR =
                new ClassLoaderCreator<PaywallSavedState>() {

            @Override
            public PaywallSavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new PaywallSavedState(in, loader);
            }

            @Override
            public PaywallSavedState createFromParcel(Parcel in) {
                return new PaywallSavedState(in);
            }

            @Override
            public PaywallSavedState[] newArray(int size) {
                return new PaywallSavedState[size];
            }
        };

        PaywallScreen _paywallScreen;

        public PaywallSavedState(Parcel source) {
            this(source, null);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public PaywallSavedState(Parcel source, ClassLoader loader) {
            super(source, loader);

            // Converts the stored ordinal back to a constant. It must be read after the superclass
            // fields, matching writeToParcel.
            _paywallScreen = PaywallScreen.values()[source.readInt()];
        }

        /**
         * Used when saving. _paywallScreen is filled in by onSaveInstanceState right after
         * construction.
         */
        public PaywallSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // _paywallScreen must be set before writing, because ordinal is called on it directly.
            out.writeInt( _paywallScreen.ordinal() );
        }
    }
}
