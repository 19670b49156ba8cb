/*
 * Drives the on-screen state of one entity's view, and leaves content loading to subclasses
 * through the abstract lifecycle and status methods. The parent feeds in size, slot index, focus
 * distance and visibility; focus distance zero, together with the activity's focus fragment,
 * decides when the HUD is told about this entity. Splash, paywall and update-pill overlays are
 * added lazily to the view returned by getView(), with the paywall kept above the splash screen.
 * Publication and top-level-content version changes re-evaluate the update pill, and applying an
 * update restarts the collection activity at the top-level content. Three signals report download,
 * load and layout completion to listeners.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.browseview.view.UpdatePill;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.paywall.PaywallView;
import com.adobe.dps.viewer.collectionview.view.EntityView;
import com.adobe.dps.viewer.collectionview.view.SplashScreenView;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Base controller for the view of a single entity (article or collection) within a collection.
 */
public abstract class AbstractEntityViewController {
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Set through setContentElement, so HUD focus is refreshed whenever it changes.
     */
    private ContentElement _contentElement = null;
    private WindowSize _windowSize = new WindowSize();
    /**
     * Stays null until setMaxDimensions receives a non-null dimension.
     */
    protected Dimension _maxDimension = null;
    /**
     * Written by the parent through setDistanceFromFocusCollectionElement and
     * setImmediateVisibility, and cleared on unload; it decides whether overlays animate or just
     * change visibility.
     */
    private boolean _isVisible = false;

    /**
     * Volatile so work running on other threads sees an unload straight away.
     */
    protected volatile boolean _isDestroyed = false;
    protected boolean _isFragmentAdded = true;

    /**
     * Integer.MAX_VALUE means "not near the focus"; only 0 counts as focused.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    /**
     * -1 until the parent assigns a slot in the window.
     */
    private int _viewableElementIndex = -1;

    private SplashScreenView _splashScreenView = null;
    private boolean _splashScreenMetadataShown = false;

    // Overlay shown above the entity view; created lazily by showPaywall().
    private PaywallView _paywallView = null;

    protected UpdatePill _updatePill = null;
    protected boolean _isUpdatePillShown = false;

    /**
     * Volatile because the flag may be read off the thread that sets it.
     */
    protected volatile boolean _preventContentLoading = false;

    protected final CollectionContext _collectionContext;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;
    protected final CollectionElement _collectionElement;

    /**
     * Opens a fresh CollectionActivity task at the top-level content, scrolled back to its start;
     * the NEW_TASK and CLEAR_TASK flags drop the current activity stack, so the whole UI is
     * rebuilt from the updated data.
     */
    private final Runnable _resetWorld = new Runnable() {
        @Override
        public void run() {
            final Publication pub = MainApplication.getPublication().getCurrent();
            final CollectionElement tlc = pub.getTopLevelContent();
            tlc.resetScrollPosition();
            final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, tlc.getId());
            final Intent intent = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            _collectionContext.getActivity().startActivity(intent);
        }
    };

    /**
     * Only changes to latestVersion or currentVersion matter; if one batch holds both,
     * updateUpdatePill runs twice, and its shown flag keeps the second call from posting a
     * duplicate show or hide.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    for (final PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                        if ("latestVersion".equals(change.getPropertyName())
                                || "currentVersion".equals(change.getPropertyName())) {
                            updateUpdatePill();
                        }
                    }
                }
            };

    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<UnversionedReference<Publication>>> changes) {
                    for (final PropertyChange<UnversionedReference<Publication>> change : changes) {
                        if ("latestVersion".equals(change.getPropertyName())
                                || "currentVersion".equals(change.getPropertyName())) {
                            updateUpdatePill();
                        }
                    }
                }
            };

    public AbstractEntityViewController(final CollectionContext collectionContext,
                                        final CollectionElement collectionElement,
                                        final ContentElement contentElement,
                                        final int distanceFromFocusElement,
                                        final int viewableElementIndex,
                                        final boolean preventContentLoading,
                                        final ViewFactory viewFactory,
                                        final BackgroundExecutor backgroundExecutor,
                                        final ThreadUtils threadUtils,
                                        final DeviceUtils deviceUtils,
                                        final SignalFactory signalFactory) {
        // Fails fast, because almost every method here goes through the context to reach the
        // activity, HUD or publication.
        if (collectionContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        _collectionContext = collectionContext;
        _distanceFromFocusElement = distanceFromFocusElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _collectionElement = collectionElement;

        // The signals are created before setContentElement runs, so every final field is set by
        // the time any overridable method is called.
        _finishedDownloadingSignal = signalFactory.createSignal();
        _finishedLoadingSignal = signalFactory.createSignal();
        _finishedLayoutSignal = signalFactory.createSignal();

        // Going through the setter rather than assigning the field means the HUD is updated if
        // this element already has focus.
        setContentElement(contentElement);
    }

    /**
     * Set the maximum layout dimensions sent to this implementation by the parent.
     * The view is sized to these dimensions and offset horizontally by its viewable element index.
     */
    void setMaxDimensions(final Dimension maxDimensions, final int viewableElementIndex) {
        // The layout is rebuilt only for a non-null size when the size or the slot changes; for
        // example width 1080 at index 2 gives leftMargin 2160, which places the view in the third
        // column of a horizontal strip.
        if (maxDimensions != null && (!maxDimensions.equals(_maxDimension) || _viewableElementIndex != viewableElementIndex)) {
            _maxDimension = maxDimensions;
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            lp.leftMargin = _maxDimension.width * viewableElementIndex;
            getView().setLayoutParams(lp);
        }
        // The index is stored even when maxDimensions is null, so a later non-null size is
        // compared against the newest slot.
        if (_viewableElementIndex != viewableElementIndex) {
            _viewableElementIndex = viewableElementIndex;
        }
    }

    void setDistanceFromFocusCollectionElement(final int distance, final boolean immediate) {
        // Visibility is recorded before the early return, so it updates even when the distance is
        // unchanged.
        _isVisible = immediate;
        if (distance == _distanceFromFocusElement) {
            return;
        }

        _distanceFromFocusElement = distance;
        // Reaching focus only pushes content to the HUD while the fragment is added; the distance
        // is still stored either way.
        if (_distanceFromFocusElement == 0 && _isFragmentAdded) {
            _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
        }
    }

    public void setFragmentAdded(boolean isAdded) {
        _isFragmentAdded = isAdded;
    }

    /**
     * Sets the content element shown by this controller and updates the HUD if this controller is focused.
     */
    protected void setContentElement(final ContentElement contentElement) {
        // Comparison is by reference, so passing the same object again neither logs nor touches
        // the HUD.
        if (_contentElement != contentElement) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) setContentElement %s", getClass().getSimpleName(), hashCode(), contentElement.getEntityId());
            _contentElement = contentElement;
            if (isFocused()) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    void onLifecycleUpdateStarting() {
        /* Do nothing. Specific areas that need special views will override this behaviour. */
    }

    void setImmediateVisibility(final boolean visible) {
        _isVisible = visible;
    }

    void updateFlattenedArticlePosition(int newPosition) {
    }

    /**
     * Subclasses drive actual content loading and unloading for the given window location and
     * state.
     */
    abstract void setContentLifecycle(final WindowLocation windowLocation, final IContentLifecycle.LifecycleState newState);

    // Attempt to add the memory to the overall memory requirement of the current window.
    // The base implementation always succeeds.
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        return true;
    }

    void updateWindowSize(final WindowSize windowSize) {
        // This lets all external consumers of the window view know
        // about how much of the window we've actually consumed
        windowSize.consumeVerticalSlice();
    }

    public abstract EntityView getView();

    void setArticleScaleToDefault() {
        /* Do nothing. Specific areas that need special views will override this behaviour. */
    }

    public void unloadController() {
        // Unloading is one-shot; a second call throws instead of running teardown twice.
        if (_isDestroyed) {
            throw new IllegalStateException("Controller is already destroyed. Should not be destroyed twice.");
        }

        _isDestroyed = true;

        // If something is queued to run that is dependent on having some
        // values set make sure the values are illogical to prevent
        // processing from occurring
        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    protected boolean isVisible() {
        return _isVisible;
    }

    protected boolean isFocused() {
        // Both conditions are needed: distance 0 only means focused inside this fragment, and the
        // fragment must also be the activity's focused one.
        return (_distanceFromFocusElement == 0
                && _collectionContext.getFragment() == _collectionContext.getActivity().getFocusCollectionFragment());
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    abstract boolean hasFinishedDownloading();

    // Signal sent out as soon as the content has finished being *downloaded*.
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;

    /**
     * Final so subclasses can only trigger the dispatch; every listener receives this controller.
     */
    protected final void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", _contentElement == null ? null : _contentElement.getName());
        _finishedDownloadingSignal.dispatch(this);
    }

    abstract boolean hasFinishedLoading();
    // Signal sent out as soon as the content has finished *loading*.
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;

    Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    protected final void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", _contentElement == null ? null : _contentElement.getName());
        _finishedLoadingSignal.dispatch(this);
    }

    // Signal sent out once the content has been laid out, e.g. when the paywall is shown.
    protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;

    Signal<AbstractEntityViewController> getFinishedLayoutSignal() {
        return _finishedLayoutSignal;
    }

    /**
     * Inserting at the paywall's index places the splash directly below an existing paywall;
     * without a paywall, -1 appends it on top.
     */
    protected void showSplashScreen(final boolean showPlaceHolderContent) {
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), getView());
            getView().addView(_splashScreenView, _paywallView == null ? -1 : getView().indexOfChild(_paywallView));
        } else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }

        // Title and content are filled at most once per controller; later calls only make the
        // splash visible again.
        if (showPlaceHolderContent && !_splashScreenMetadataShown) {
            _splashScreenMetadataShown = true;
            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setContentElement(_contentElement);
        }
    }

    protected void hideSplashScreen(final SplashScreenView.AnimationType animationType) {
        // The empty branch covers both "never created" and "already hidden or gone".
        if (_splashScreenView == null || _splashScreenView.getVisibility() != View.VISIBLE) {
            // no-op if we've never shown a splash screen or it's already hidden
        } else if (_isVisible && _splashScreenView.isAttachedToWindow()) {
            _splashScreenView.animate(animationType);
        } else {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    protected void showPaywall() {
        // Only the first call builds the paywall and adds it as the topmost child; later calls
        // just make it visible again.
        if (_paywallView == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,"%s(%x).showPaywall for %s", getClass().getSimpleName(), hashCode(), _contentElement.getEntityId());
            _paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), getView(), _collectionElement.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setContentElement(_contentElement);
            getView().addView(_paywallView, -1);

            if (_isVisible) {
                // A 500 ms fade from transparent to opaque; fillAfter keeps it opaque once the
                // animation ends.
                final AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
                fadeAnimation.setDuration(500);
                fadeAnimation.setFillAfter(true);
                fadeAnimation.setRepeatCount(0);
                fadeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // Once the paywall fully covers the view, the splash underneath is faded
                        // out.
                        _paywallView.clearAnimation();
                        if (_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        // no-op
                    }
                });
                _paywallView.setAnimation(fadeAnimation);
            } else if (_splashScreenView != null) {
                // When not visible there is nothing to animate, so the splash is removed at once.
                _splashScreenView.setVisibility(View.GONE);
            }
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        // These last steps run on every call, so each call refreshes the auth state, marks the
        // element paywalled and fires the layout signal.
        _paywallView.updateAuthenticationState();
        _collectionElement.setPaywallShown(true);
        _finishedLayoutSignal.dispatch(this);
    }

    protected void hidePaywall() {
        // Animated hide only when visible and attached, following the same rule as the splash
        // screen.
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
        // Cleared even when no paywall exists, so the element's flag never stays set by mistake.
        _collectionElement.setPaywallShown(false);
    }

    protected String getPaywallTitle() {
        return null;
    }

    protected String getSplashScreenTitle() {
        return null;
    }

    protected String getAuthor() {
        return null;
    }

    private void showUpdatePill() {
        if (_updatePill == null) {
            _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, -1);

            // With the default HUD, push the update pill below the action bar and status bar.
            final ViewGroup.MarginLayoutParams updatePillParams = (ViewGroup.MarginLayoutParams)_updatePill.getLayoutParams();
            // For example, an action bar of 56 px plus a status bar of 24 px adds 80 px to the
            // existing top margin; with any other HUD setting nothing is added.
            final int updatePillTopMarginToAdd = (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT ?
                    _deviceUtils.getActionBarHeight(_collectionContext.getActivity())
                        + _deviceUtils.getStatusBarHeight()
                    : 0);

            updatePillParams.setMargins(updatePillParams.leftMargin,
                                        updatePillParams.topMargin + updatePillTopMarginToAdd,
                                        updatePillParams.rightMargin,
                                        updatePillParams.bottomMargin);

            // Both branches end visible; the pill is created and positioned only once.
            _updatePill.setVisibility(View.VISIBLE);
        } else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdatePill() {
        if (_updatePill != null) {
            _updatePill.setVisibility(View.GONE);
        }
    }

    protected boolean needsUpdatePill() {
        return hasAppliableUpdate();
    }

    // Only the top level element offers an update, when the publication or the drawer collection can update.
    protected boolean hasAppliableUpdate() {
        // Both conditions are required: a non-top-level element returns false even when an update
        // is available.
        return (_collectionContext.isTopLevelElement()
                && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate()));
    }

    /**
     * Synchronized so the check and the change of _isUpdatePillShown happen as one step; the flag
     * changes right away while the view work is posted to the UI thread.
     */
    protected synchronized void updateUpdatePill() {
        final boolean needsUpdatePill = needsUpdatePill();
        // With the AutoApplyUpdate preference on (default false), the update is applied directly
        // and no pill is shown.
        if (needsUpdatePill && _preferencesService.getBoolean("AutoApplyUpdate", false)) {
            applyUpdate();
        } else if (needsUpdatePill && !_isUpdatePillShown) {
            _isUpdatePillShown = true;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdatePill();
                }
            });
        } else if (!needsUpdatePill && _isUpdatePillShown) {
            _isUpdatePillShown = false;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePill();
                }
            });
        }
    }

    /**
     * Taps are matched by identity, so a pill owned by another controller does nothing here.
     */
    public void onUpdatePillTapped(final UpdatePill pill) {
        // Only react to taps on this controller's own pill.
        if (pill == _updatePill) {
            applyUpdate();
        }
    }

    private void applyUpdate() {
        // Conditions are checked again here because a tap can arrive after the update state has
        // changed.
        if (!_collectionContext.isTopLevelElement()) {
            return;
        }
        if (!_collectionContext.getPublication().canUpdate() && !_collectionContext.getDrawerCollectionElement().canUpdate()) {
            return;
        }

        // Both the publication and the drawer collection are updated, even if only one of them
        // reported an update, and then the UI is rebuilt.
        _collectionContext.getPublication().update(true);
        _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);
        _threadUtils.runOnUiThread(_resetWorld);
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Bundle onSaveInstanceState() {
        // Returns null when no paywall was ever created, since the paywall is the only state
        // saved.
        Bundle controllerState = null;
        if (_paywallView != null) {
            controllerState = new Bundle();
            final Parcelable paywallViewState = _paywallView.onSaveInstanceState();
            controllerState.putParcelable("paywall_view_saved_state", paywallViewState);
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onSaveInstanceState(%x)",
                getClass().getSimpleName(), hashCode(), controllerState != null ? controllerState.hashCode() : 0);
        return controllerState;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onRestoreInstanceState(%x)",
                getClass().getSimpleName(), hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
        // Restore works only when the paywall already exists, so showPaywall must run before this
        // call or the saved state is ignored.
        if (_paywallView == null || savedInstanceState == null) {
            return;
        }
        _paywallView.onRestoreInstanceState(savedInstanceState.getParcelable("paywall_view_saved_state"));
    }
}
