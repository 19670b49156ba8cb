package com.adobe.dps.viewer.collectionview.controller;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.pinning.PinView;
import com.adobe.dps.viewer.collectionview.view.CollectionDrawerLayout;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

/**
 * Owns the HUD of a CollectionActivity: the toolbar with its title and menu items, and the status
 * and navigation bars. The content is laid out under the bars, so showing or hiding the HUD never
 * moves it.
 *
 * What is shown follows the chrome HUD visibility: ALWAYS_ON keeps both bars, STATUS_BAR_ONLY only
 * the status bar, ALWAYS_OFF neither, and DEFAULT lets the HUD be shown and hidden over an article
 * but keeps it shown over a focused collection (a browse page, where no tap would show it again). A
 * focused search collection always shows the toolbar, as its search field lives there. While locked
 * (an open drawer or action mode) the HUD stays shown.
 */
public class HudViewController {

    private static final long HUD_ANIMATION_DURATION = 200;

    private final CollectionActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final EntitlementService _entitlementService;
    private final AuthenticationModel _authenticationModel;
    private final ViewFactory _viewFactory;
    private final PreferencesService _preferencesService;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;
    private final FontUtils _fontUtils;
    private final ChromeCustomization _chromeCustomization;

    private CollectionDrawerLayout _drawerLayout = null;
    private Toolbar _toolbar = null;
    private SearchView _searchView = null;
    private PinView _pinView = null;
    private FilteredCollection _pinViewCollection = null;
    private MenuItem _shareItem = null;
    private MenuItem _refreshItem = null;
    private MenuItem _searchItem = null;
    private MenuItem _pinItem = null;

    private CollectionContext _collectionContext = null;
    private CollectionElement _focusElement = null;
    private ContentElement _focusContent = null;

    /**
     * The HUD stays hidden until the first collection context arrives.
     */
    private boolean _isVisible = false;
    private boolean _isLocked = false;
    private boolean _isDestroyed = false;

    public HudViewController(CollectionActivity activity,
                             ThreadUtils threadUtils,
                             ReferralMetrics referralMetrics,
                             BackgroundExecutor executor,
                             NetworkUtils networkUtils,
                             EntitlementService entitlementService,
                             AuthenticationModel authenticationModel,
                             ViewFactory viewFactory,
                             PreferencesService preferencesService,
                             DeviceUtils deviceUtils,
                             SearchEvents searchEvents,
                             FontUtils fontUtils,
                             ChromeCustomization chromeCustomization) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _executor = executor;
        _networkUtils = networkUtils;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _viewFactory = viewFactory;
        _preferencesService = preferencesService;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;
        _fontUtils = fontUtils;
        _chromeCustomization = chromeCustomization;
    }

    /**
     * Takes the toolbar from the drawer layout, styles it and places it below the status bar. The
     * HUD is hidden until the first collection context arrives.
     */
    public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
        _toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);

        // The home button carries the drawer toggle's indicator: the drawer icon, or Up.
        final ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) _toolbar.getLayoutParams();
        toolbarParams.topMargin = _deviceUtils.getStatusBarHeight();
        _toolbar.setLayoutParams(toolbarParams);

        final ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (descriptor != null) {
            if (descriptor.backgroundColor != null) {
                _toolbar.setBackgroundColor(descriptor.backgroundColor);
            }
            if (descriptor.backgroundOpacity != null) {
                final Drawable background = _toolbar.getBackground();
                if (background != null) {
                    background.mutate().setAlpha((int) (255 * descriptor.backgroundOpacity));
                }
            }
            if (descriptor.fontColor != null) {
                _toolbar.setTitleTextColor(descriptor.fontColor);
            }
        }

        applyVisibility(false);
    }

    /**
     * The first context makes the HUD visible.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        final boolean isFirstContext = _collectionContext == null;
        _collectionContext = collectionContext;
        DpsLog.d(DpsLogCategory.HUD, "HudViewController@%x setCollectionContext first=%b", hashCode(), isFirstContext);
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isDestroyed) {
                    return;
                }
                if (isFirstContext) {
                    _isVisible = true;
                    applyVisibility(true);
                }
                updateMenuItems();
            }
        });
    }

    /**
     * Shows the title and the menu items of the focused content; both may be null, which clears
     * them. A newly focused collection shows the HUD and a newly focused article hides it.
     */
    public void setFocusContent(final CollectionElement collectionElement, final ContentElement contentElement) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isDestroyed) {
                    return;
                }
                final boolean isNewFocus = collectionElement != _focusElement;
                _focusElement = collectionElement;
                _focusContent = contentElement;
                DpsLog.v(DpsLogCategory.HUD, "HudViewController@%x setFocusContent %s", HudViewController.this.hashCode(),
                        contentElement != null ? contentElement.getName() : null);

                final ActionBar actionBar = _activity.getSupportActionBar();
                if (actionBar != null) {
                    final String title = contentElement != null ? contentElement.getTitle() : null;
                    actionBar.setTitle(title != null ? title : "");
                }
                updateMenuItems();

                if (isNewFocus && _collectionContext != null) {
                    if (contentElement instanceof Collection) {
                        show(true);
                    } else if (contentElement instanceof Article) {
                        hide(true);
                    } else {
                        applyVisibility(true);
                    }
                }
            }
        });
    }

    /**
     * Adds the search field and the pin button to the activity's menu, which already holds the
     * share and refresh items. The search field and pin button are made once and reused when the
     * menu is created again.
     */
    public void setActionBarMenu(Menu menu) {
        _shareItem = menu.findItem(R.id.social_share_button);
        _refreshItem = menu.findItem(R.id.refresh_button);

        final Context context = _toolbar != null ? _toolbar.getContext() : _activity;
        if (_searchView == null) {
            _searchView = new SearchView(context);
            // Submitting the query sends ACTION_SEARCH to this activity, which handles it in
            // onNewIntent.
            final SearchManager searchManager = (SearchManager) _activity.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                _searchView.setSearchableInfo(searchManager.getSearchableInfo(_activity.getComponentName()));
            }
            _searchView.setOnQueryTextListener(_activity);
        }
        detachFromParent(_searchView);
        _searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.hud_search);
        _searchItem.setActionView(_searchView);
        _searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        if (_pinView == null) {
            _pinView = _viewFactory.createPinView(_activity, _toolbar);
        }
        detachFromParent(_pinView);
        _pinItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.pin_button_download);
        _pinItem.setActionView(_pinView);
        _pinItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateMenuItems();
    }

    /**
     * Shows the HUD and opens its search field, when the publication has search.
     */
    public void openSearchView() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isDestroyed) {
                    return;
                }
                show(true);
                if (_searchItem != null && _searchItem.isVisible()) {
                    _searchItem.expandActionView();
                    _searchView.requestFocus();
                }
            }
        });
    }

    public boolean isVisible() {
        return _isVisible;
    }

    public void hide() {
        hide(true);
    }

    /**
     * Does nothing while the HUD is locked shown, or while a collection (a browse page) is focused.
     */
    public void hide(boolean animate) {
        if (_isLocked || _focusContent instanceof Collection) {
            return;
        }
        _isVisible = false;
        applyVisibility(animate);
    }

    private void show(boolean animate) {
        _isVisible = true;
        applyVisibility(animate);
    }

    public void toggle() {
        if (_isVisible) {
            hide(true);
        } else {
            show(true);
        }
    }

    /**
     * Shows the HUD and keeps it shown until unlock. Calls do not nest: one unlock ends any number
     * of lockShown calls.
     */
    public void lockShown() {
        _isLocked = true;
        if (!_isVisible) {
            show(true);
        }
    }

    public void unlock() {
        _isLocked = false;
    }

    /**
     * Applies the HUD state again, without animation. Windows such as dialogs may have changed the
     * system bars meanwhile.
     */
    public void resetState() {
        applyVisibility(false);
    }

    public void onDestroy() {
        _isDestroyed = true;
        if (_toolbar != null) {
            _toolbar.animate().cancel();
        }
        if (_pinView != null && _pinViewCollection != null) {
            // Stops the pin button from following the collection's pin state.
            _pinViewCollection = null;
            _pinView.setCollection(null, null);
        }
        if (_searchView != null) {
            _searchView.setOnQueryTextListener(null);
        }
        _collectionContext = null;
        _focusElement = null;
        _focusContent = null;
    }

    private void updateMenuItems() {
        final Publication publication = _collectionContext != null && _collectionContext.getPublication() != null
                ? _collectionContext.getPublication().getCurrent() : null;

        if (_shareItem != null) {
            _shareItem.setVisible(_focusContent instanceof Article && publication != null && publication.isSocialSharingEnabled());
        }
        if (_refreshItem != null) {
            _refreshItem.setVisible(_focusContent instanceof Collection);
        }
        if (_searchItem != null) {
            final boolean isSearchEnabled = publication != null && publication.isSearchEnabled();
            if (!isSearchEnabled && _searchItem.isActionViewExpanded()) {
                _searchItem.collapseActionView();
            }
            _searchItem.setVisible(isSearchEnabled);
        }
        if (_pinItem != null) {
            final boolean isPinnable = _focusContent instanceof FilteredCollection && ((FilteredCollection) _focusContent).isPinnable();
            _pinItem.setVisible(isPinnable);
            // The pin button follows the focused collection only while it is shown.
            final FilteredCollection pinCollection = isPinnable ? (FilteredCollection) _focusContent : null;
            if (pinCollection != _pinViewCollection) {
                _pinViewCollection = pinCollection;
                _pinView.setCollection(isPinnable ? _focusElement : null, pinCollection);
            }
        }
    }

    /**
     * Sets the toolbar and the system bars to the state the HUD visibility mode and the current
     * state ask for.
     */
    private void applyVisibility(final boolean animate) {
        if (_toolbar == null || _isDestroyed) {
            return;
        }

        final ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
        final boolean isSearchFocused = _focusContent instanceof Collection && ((Collection) _focusContent).isSearch();
        final boolean hasContext = _collectionContext != null;

        final boolean showToolbar = hasContext && (hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_ON
                || (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT && _isVisible)
                || isSearchFocused);
        final boolean showStatusBar = showToolbar || hudVisibility == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY
                || (!hasContext && hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_OFF);

        // The window is always laid out under the system bars; the content leaves room for them
        // itself.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (!showStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (_deviceUtils.isImmersiveModeEnabled(_activity)) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
        }
        _activity.getWindow().getDecorView().setSystemUiVisibility(flags);

        _toolbar.animate().cancel();
        if (showToolbar) {
            _toolbar.setVisibility(View.VISIBLE);
            if (animate) {
                _toolbar.animate().translationY(0).setDuration(HUD_ANIMATION_DURATION);
            } else {
                _toolbar.setTranslationY(0);
            }
        } else {
            // Moves the toolbar up past the top of the screen, then hides it.
            final float hiddenTranslation = -_toolbar.getBottom();
            if (animate && _toolbar.getVisibility() == View.VISIBLE) {
                _toolbar.animate().translationY(hiddenTranslation).setDuration(HUD_ANIMATION_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        _toolbar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                _toolbar.setTranslationY(hiddenTranslation);
                _toolbar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
