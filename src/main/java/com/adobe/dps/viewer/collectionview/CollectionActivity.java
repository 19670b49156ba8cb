/*
 * Hosts the collection view of a publication. onCreate builds the drawer layout, toolbar, HUD
 * controller, drawer toggle and a tagged CollectionFragment, and registers a per-instance receiver
 * for share analytics. Navigation requests from intents, onNewIntent and navigateTo(Uri) are kept
 * in the static _navToUri until a CollectionContext exists and the activity is not stopped. LoadAt
 * navigation pushes a new CollectionFragment on the back stack, with shared-element transitions
 * from Lollipop on. Orientation and multi-window size captured in onCreate are compared later; a
 * mismatch latches _shouldRecreate, and recreate then runs at most once per instance. Preflight
 * mode adds access checks and returns to the project list from the root.
 */
package com.adobe.dps.viewer.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.auth.NativeAuthenticationFragment;
import com.adobe.dps.viewer.auth.WebViewAuthenticationFragment;
import com.adobe.dps.viewer.browseview.view.ImageCardView;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils;
import com.adobe.dps.viewer.collectionview.controller.HudViewController;
import com.adobe.dps.viewer.collectionview.controller.LoadAt;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory;
import com.adobe.dps.viewer.collectionview.drawer.DrawerMenuItem;
import com.adobe.dps.viewer.collectionview.drawer.DrawerView;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.collectionview.paywall.PaywallDialogFragment;
import com.adobe.dps.viewer.collectionview.view.CollectionDrawerLayout;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.content.RendererFactory;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.library.settings.SettingsActivity;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.enums.Orientation;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.preflight.MasterAccount;
import com.adobe.dps.viewer.placeholder.TestActivity;
import com.adobe.dps.viewer.preflightview.PreflightModel;
import com.adobe.dps.viewer.preflightview.PreflightNavigator;
import com.adobe.dps.viewer.push.DpsFcmListenerService;
import com.adobe.dps.viewer.push.PushService;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.socialshare.SocialShareService;
import com.adobe.dps.viewer.transition.SimpleTransitionListener;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.GenerateCoverageReport;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PerformanceLogger;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;
import com.adobe.mobile.Analytics;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Activity used to view a single publication. This activity contains and manages one
 * {@link CollectionFragment}, which contains and manages one {@link CollectionContext}
 * when the publication is loaded and displayable.
 */
public class CollectionActivity extends DpsActivity implements SearchView.OnQueryTextListener {

    // Injected fields
    @Inject SocialShareService _socialShareService;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ViewFactory _viewFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreflightModel _preflightModel;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject NetworkUtils _networkUtils;
    @Inject PushService _pushService;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject ChromeCustomization _chromeCustomization;

    // Data members
    private static Uri _navToUri;
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _drawerLayout = null;
    protected DrawerView _drawerView = null; // left side menu
    private CollectionFragment _fragment = null;
    private HudViewController _hudController;
    /**
     * Set by onDown when that touch hid a visible HUD. The following onSingleTapConfirmed then
     * skips its toggle, so a single tap never hides and re-shows the HUD in one gesture.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Only changed below Lollipop, where the action mode is tied to scroll-position changes. On
     * newer versions it stays false.
     */
    private boolean _isSupportActionModeActive = false;
    private boolean _isDrawerDisabled = false;
    private TextView _previewModeLabel;
    private View _preflightMyProjectsButton;
    private ActionMode _actionMode = null;
    private BroadcastReceiver _socialShareReceiver;
    /**
     * Random UUID that forms the broadcast action "social.analytics.<id>" for this instance's
     * receiver. It is also passed to getShareIntent, so share results come back only to the
     * activity that started the share.
     */
    private String _socialShareReceiverId;
    /**
     * Tri-state cache: null until activityInWrongOrientationFromApp first runs, then fixed for the
     * life of this instance.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Usable size captured in onCreate. isActivityDimensionChangedInMultiWindow compares against
     * it to detect a resize.
     */
    private Dimension _activityDimension = null;
    /**
     * Orientation captured in onCreate. activityInWrongOrientationFromDevice compares the current
     * orientation against it.
     */
    private Orientation _activityOrientation = null;
    /**
     * Latch: once shouldRecreate computes true, it stays true until onConfigurationChanged finds
     * the condition gone. resetAndRecreateActivity also sets it, to pass the guard in recreate().
     */
    private boolean _shouldRecreate = false;
    /**
     * Guard in recreate(). It is never reset, so this instance calls super.recreate() at most
     * once.
     */
    private boolean _calledRecreate = false;
    /**
     * Last search term actually executed. onNewIntent ignores a repeat of it, and
     * onQueryTextChange clears it once the text differs.
     */
    private String _lastSubmittedSearchQuery = null;
    /**
     * Drawer state read from the saved bundle. It waits here until a collection context exists, is
     * then applied to the DrawerView once and cleared. onSaveInstanceState saves it again if it is
     * still pending.
     */
    private Parcelable _drawerSavedState = null;
    /**
     * Set only through setCollectionContext, mainly from the fragment. It is null until the first
     * collection has loaded.
     */
    private CollectionContext _collectionContext;
    /**
     * Kept so that an instance which never created its fragment can copy the bundle forward in
     * onSaveInstanceState. This happens when onCreate returned early in the wrong orientation.
     */
    private Bundle _savedInstanceState = null;

    public CollectionActivity() {
        // Injection happens in the constructor, so every injected service is already set before
        // onCreate and the other lifecycle callbacks use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionActivity@%x init", hashCode());
    }

    /**
     * Runs once per install. The "dps_referrer" flag in the "dps_acquisition" preferences stops it
     * on later launches. Otherwise it connects to the install referrer service, passes the
     * referrer URL to Analytics, and closes the connection whatever the outcome.
     */
    private void handleGooglePlayReferrer() {
        SharedPreferences sharedPreferences = getSharedPreferences("dps_acquisition", MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.getBoolean("dps_referrer", false)) {
            return;
        }
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            // Tells onInstallReferrerServiceDisconnected whether to reconnect. Once a setup result
            // has arrived, a disconnect is not retried.
            private boolean complete = false;
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Marked complete before the referrer is read, so a RemoteException below
                        // still sets the stored flag and the lookup is not retried on later
                        // launches.
                        complete();
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            if (response != null) {
                                Analytics.processGooglePlayInstallReferrerUrl(response.getInstallReferrer());
                            }
                        } catch (RemoteException e) {
                            DpsLog.d(DpsLogCategory.ACTIVITY, "Acquisition Exception -  (%s)", e.getLocalizedMessage() == null ? "unknown" : e.getLocalizedMessage());
                        } finally {
                            // The connection is ended only when the client reports ready, because
                            // a failed setup may leave nothing to end.
                            if(referrerClient.isReady())
                                referrerClient.endConnection();
                        }
                        break;
                    default:
                        // Any response other than OK still counts as handled. An unsupported or
                        // unavailable service is therefore not asked again on later launches.
                        complete();
                        if(referrerClient.isReady())
                            referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Reconnect until the referrer has been handled.
                if(!complete) {
                    // Reuses this same listener, so its complete flag and the retry rule carry
                    // over to the new connection.
                    referrerClient.startConnection(this);
                }
            }

            // Sets the in-memory flag that stops reconnects and stores "dps_referrer" with
            // apply(), so the write happens asynchronously.
            void complete() {
                complete = true;
                SharedPreferences.Editor editor = getSharedPreferences("dps_acquisition", MODE_PRIVATE).edit();
                if(editor != null) {
                    editor.putBoolean("dps_referrer", true);
                    editor.apply();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView. The shared-element transitions in navigateTo depend
        // on it.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes "warmLaunch" true, so its presence marks a
            // recreation such as a rotation. This sets the static IS_ROTATING flag on
            // CollectionScrollPositionManager.
            boolean isRotating = savedInstanceState.getBoolean("warmLaunch", false);
            if (isRotating)
                CollectionScrollPositionManager.IS_ROTATING = true;
            _savedInstanceState = savedInstanceState;
            _drawerSavedState = savedInstanceState.getParcelable("drawer_state");
        }

        handleGooglePlayReferrer();

        // Styles are initialised before customizeChrome and shouldHideDrawer read them.
        _chromeCustomization.initStyles();

        customizeChrome();


        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        if (!isTaskRoot()) {
            // Another instance of this activity was launched into an existing task.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            // A launcher start (MAIN action with LAUNCHER category) that lands in a task already
            // holding this activity. The extra instance finishes, so the existing one stays in
            // front.
            boolean reallyATaskRoot = (intent.hasCategory(Intent.CATEGORY_LAUNCHER))
                    && Intent.ACTION_MAIN.equals(intentAction);
            if (reallyATaskRoot) // Launched as an entry point, so finish this extra instance
            {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
            else if ("dps.action.finish".equals(intentAction))
            // Launched only to be finished
            {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // Initialize the screen dimensions
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);
        // Baseline for later checks. activityInWrongOrientationFromDevice and
        // isActivityDimensionChangedInMultiWindow compare against these values, and shouldRecreate
        // acts on a mismatch.
        _activityOrientation = _deviceUtils.getCurrentOrientation();

        // The first call also asks DeviceUtils to set the orientation. On a mismatch the rest of
        // setup is skipped, leaving _drawerLayout, _hudController and _fragment null. onStart's
        // shouldRecreate check can then schedule a recreation, and onCreateOptionsMenu returns
        // false.
        if (activityInWrongOrientation()) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
            return;
        }

        // only check for access if this is the preflight view (and not opened via phonegap:// protocol)
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // Clears any gesture state left from an earlier instance before touches reach
        // onTouchEvent.
        _gestureDetector.reset();

        _drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
        this.setContentView(_drawerLayout);
        setSupportActionBar((Toolbar) _drawerLayout.findViewById(R.id.toolbar));
        // The HUD controller needs the drawer layout immediately, so it can be shown when the
        // first collection is created.
        _hudController = _controllerFactory.createHudViewController(this);
        // make sure app volume is controlled
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Need this immediately so it can be made visible when the first collection is created
        _hudController.setCollectionDrawerLayout(_drawerLayout);

        // Keeps the HUD locked visible while any part of the drawer shows. A slide offset above 0
        // locks it, and exactly 0 (fully closed) unlocks it.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                if (slideOffset > 0)
                    _hudController.lockShown();
                else
                    _hudController.unlock();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                _hudController.lockShown();

                // Hides the soft keyboard when the drawer opens, so a search field focused
                // underneath does not keep the keyboard over the drawer.
                InputMethodManager inputManager = (InputMethodManager) CollectionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null && CollectionActivity.this.getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(CollectionActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                _hudController.unlock();
            }
        };

        _drawerLayout.setDrawerListener(_drawerToggle);
        // With the drawer disabled, the toggle shows no drawer indicator. updateDrawerToggle then
        // manages the Up arrow through the action bar instead.
        _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);
        // A hidden drawer must not open from an edge swipe either.
        if (_isDrawerDisabled)
            _drawerLayout.setDrawerLockMode(CollectionDrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // A NAVTO intent carries its target as the intent data. A navTo value found by
        // CollectionViewUtils below overrides it. The static field survives into the next instance
        // until onResume or setCollectionContext delivers it.
        if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction()))
            _navToUri = getIntent().getData();

        String navToString = _collectionViewUtils.getNavToFromIntent(getIntent());
        if (navToString != null)
            _navToUri = Uri.parse(navToString);

        // The "fragment_tag" tag is shared with onSaveInstanceState's putFragment, navigateTo's
        // replace and onBackPressed's lookup, so the visible collection fragment is always found
        // under it.
        _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) created _fragment %x", hashCode(), (_fragment != null ? _fragment.hashCode() : 0));

        // syncState aligns the indicator with the drawer's current open or closed state. This
        // matters after a restore, when the drawer may already be open.
        _drawerToggle.syncState();
        _drawerView = (DrawerView) findViewById(R.id.drawer_list_container);

        if (_drawerView != null) {
            _drawerView.init();

            // A fresh instance usually has no context yet, and setCollectionContext later applies
            // both the context and the pending drawer state. This branch covers a context that was
            // set during fragment creation.
            if (_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);
                if (_drawerSavedState != null) {
                    _drawerView.setDrawerState(_drawerSavedState);
                    _drawerSavedState = null;
                }
            }
        }

        _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
        if (_previewModeLabel != null) {
            // The preview label appears only in preview builds outside preflight. Preflight shows
            // its "my projects" button instead.
            if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (_previewModeLabel.getLayoutParams());
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
                _previewModeLabel.setVisibility(View.VISIBLE);
            } else {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
        if (_preflightMyProjectsButton != null) {
            if (MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (_preflightMyProjectsButton.getLayoutParams());
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
                _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Clears the stored preflight orientation and publication before returning
                        // to the project list, as onBackPressed does at the root in preflight
                        // mode.
                        _preferencesService.setString("PreflightOrientation", null);
                        _preferencesService.setString("PreflightPublication", null);
                        PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                    }
                });
            } else {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }

        // Receives the share result broadcast for this instance only, because the filter action
        // carries the UUID. It checks that the broadcast targets this app's package, reads the
        // chosen component, and reports it with the currently focused element. It is registered on
        // the application context and unregistered in onDestroy.
        _socialShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // only handle broadcasts addressed to this app
                if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                    ComponentName component = intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    CollectionElement element = getCollectionElementInFocus();
                    _socialShareService.sendAnalytics(component, element);
                }
            }
        };

        _socialShareReceiverId = UUID.randomUUID().toString();
        getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));
    }

    private void customizeChrome() {
        // The article style's background colour fills the window background, and the status-bar
        // style's colour tints the status bar from Lollipop on. A missing descriptor or a null
        // colour leaves that part unchanged.
        ChromeStyleDescriptor frameStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if(frameStyleDescriptor != null && frameStyleDescriptor.backgroundColor != null) {
            Drawable background = new ColorDrawable(frameStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(background);
        }

        ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if(statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
        }
    }

    private boolean isPreviewFromPhoneGapServer() {
        final Bundle extras = getIntent().getExtras();
        // Only the presence of the "phonegapServer" key is checked, not its value. Such launches
        // skip all preflight access checks.
        return (extras != null && extras.containsKey("phonegapServer"));
    }

    private void checkAndRevokePreflightAccess() {
        // Uses the name of the application's current publication as the id. It is called from
        // onCreate, onResume and every account-list refresh. The revoke prompt is always posted to
        // the UI thread.
        final String publicationId = MainApplication.getPublication().getCurrent().getName();

        // check if viewing the publication is still permitted
        if (!_preflightModel.isPublicationViewPermitted(publicationId)) {

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // show "revoke access" prompt
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });

        }
    }

    /**
     * With the drawer disabled, only the action bar's Up arrow changes: it is hidden for null or
     * top-level elements and shown otherwise. With the drawer enabled, top-level elements get the
     * drawer indicator and deeper ones lose it. A null element enables it only when the back stack
     * is empty; with two stack entries it stays off.
     */
    public void updateDrawerToggle(CollectionElement element) {
        if(_drawerToggle == null)
            return;

        if(_isDrawerDisabled) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar == null)
                return;
            if(element == null || element.isTopLevelCollection()) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        else {
            if(element == null) {
                boolean isFragmentStackEmpty = getSupportFragmentManager().getBackStackEntryCount() == 0;
                _drawerToggle.setDrawerIndicatorEnabled(isFragmentStackEmpty);
            }
            else {
                if(element.isTopLevelCollection()) {
                    _drawerToggle.setDrawerIndicatorEnabled(true);
                }
                else {
                    _drawerToggle.setDrawerIndicatorEnabled(false);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always written, so the next onCreate can tell a recreation from a cold start.
        outState.putBoolean("warmLaunch", true);
        if(_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
            // A drawer state still waiting to be applied takes priority. Otherwise the state is
            // read from the DrawerView, but only if the drawer is open, so a closed drawer saves
            // nothing.
            Parcelable drawerState = _drawerSavedState;
            if(drawerState == null && _drawerLayout != null && _drawerView != null && _drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                DpsLog.v(DpsLogCategory.DRAWER, "onSaveInstanceState %x drawerIsOpen", this.hashCode());
                drawerState = _drawerView.getDrawerState();
            }
            if(drawerState != null)
                outState.putParcelable("drawer_state", drawerState);
        }
        else
        {
            // No fragment means onCreate returned early, so the original bundle is passed on
            // unchanged rather than lost in this short-lived instance.
            if(_savedInstanceState != null)
                outState.putAll(_savedInstanceState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A non-null _drawerSavedState here means the saved drawer state has not yet been applied.
        // The drawer is reopened, and the toggle's onDrawerOpened is called directly so the HUD
        // lock and keyboard hiding run as for a user open.
        if(_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null) {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x openDrawer", this.hashCode());
            _drawerLayout.openDrawer(Gravity.LEFT);
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        } else {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x NOT OPEN", this.hashCode());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldRecreate()) {
            // A dual-orientation activity waits 1000 ms before recreating, others 1 ms. Any
            // non-zero delay posts the call instead of recreating inside onStart, and the early
            // return skips the rest of setup for this instance.
            recreateActivity(isDualOrientation() ? 1000 : 1);
            return;
        }

        if (_analyticsTracker.isOptInDialogRequired()) {
            _analyticsTracker.showEnableUsageTrackerPrompt(this);
        } else {
            _analyticsTracker.setPrivacyStatus(null);
        }

        // apply the stored push opt-in status
        _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

        // Gestures are detected over the whole decor view, not only the collection content.
        _gestureListener.setRoot(getWindow().getDecorView());

        // Tap handling is installed only when HUD visibility is DEFAULT; other modes leave the HUD
        // to the chrome settings. With the HUD visible, onDown hides it and the tap ends there.
        // With it hidden, onDown returns false and onSingleTapConfirmed toggles it on.
        if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT)
            _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    _hudAlreadyHidden = false;
                    if (_hudController != null && _hudController.isVisible()) {
                        _hudController.hide();
                        _hudAlreadyHidden = true;
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {

                    // A single tap also dismisses the keyboard and clears focus, so a tap outside
                    // the search field closes it.
                    InputMethodManager inputManager = (InputMethodManager) CollectionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null && CollectionActivity.this.getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(CollectionActivity.this.getCurrentFocus().getWindowToken(), 0);
                        CollectionActivity.this.getCurrentFocus().clearFocus();
                    }

                    if (_hudController == null || _hudAlreadyHidden)
                        return false;

                    toggleHud();
                    return true;
                }
            });

        // Subscribed in onStart and removed in onStop, so access is re-checked on account
        // refreshes only while the activity is started.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
            _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
    }

    /**
     * Handler for account list refreshes. When ever an account list refresh occurs, we check if we have revoked access
     * to the current publication.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(final List<MasterAccount> masterAccounts) {
            checkAndRevokePreflightAccess();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // only check for access if this is the preflight view (and not opened via phonegap:// protocol)
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
            checkAndRevokePreflightAccess();


        if (_navToUri != null && _collectionContext != null) {
            // A navTo that arrived while no context existed or the activity was stopped is
            // delivered here. It is then cleared so it runs only once.
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }

        // Resets the HUD to its initial state on every resume.
        if(_hudController != null)
            _hudController.resetState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (MainApplication.isPreflight())
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    public void onDrawerItemSelected(DrawerMenuItem selectedMenuItem) {
        // Every handled item closes the drawer at the end; an unknown type returns early and
        // leaves it open. SIGN_IN toggles the session: signed-in users are signed out. Web-view
        // sign-in needs a network connection and shows an alert when offline, while native sign-in
        // opens its dialog directly.
        switch (selectedMenuItem.type) {
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case TEST_ACTIVITY:
                // Started from MainApplication's current activity rather than this instance.
                startActivity(new Intent(MainApplication.getCurrentActivity(), TestActivity.class));
                break;
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) selectedMenuItem.extra;
                // Deferred so the drawer can animate out of the way.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155, false);
                break;
            case SIGN_IN:
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                } else {
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        if (_networkUtils.isOnline()) {
                            WebViewAuthenticationFragment.showAuthenticationDialog(this);
                        } else {
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.authenticationNoNetwork)
                                    .setPositiveButton(R.string.alert_ok, null)
                                    .create().show();
                        }
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(this);
                    }
                }
                break;
            default:
                return;
        }

        _drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent ev) {
        // All touches on the activity go to the injected gesture detector, which reports to the
        // gesture listener configured in onStart.
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are released and renderer resources logged only when the activity is truly
        // finishing, not when it is destroyed for recreation.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            // Release bitmaps only when the activity is finishing.
            _bitmapFactory.releaseResources();
        }

        if(_hudController != null) {
            _hudController.onDestroy();
        }

        if (_socialShareReceiver != null) {
            // Unregisters from the same application context used in onCreate. The receiver is
            // non-null only when onCreate reached its end.
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }

        if (_drawerView != null) {
            _drawerView.getDrawerAdapter().onDestroy();
        }

        // Dismiss the usage tracker prompt.
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreateOptionsMenu()", CollectionActivity.class.getSimpleName(), hashCode());
        // If there is no correct orientation, do not run onCreateOptionsMenu().
        if (activityInWrongOrientation()) {
            // Returning false shows no menu while the activity awaits recreation. _hudController
            // would still be null in that state.
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_article, menu);

        _hudController.setActionBarMenu(menu);

        // In performance builds, six extra items with ids 1 to 6 are added; onOptionsItemSelected
        // handles them by those ids.
        if (MainApplication.isPerformance()) {
            menu.add(1, 1, 0, "Enable Performance Log");
            menu.add(1, 2, 1, "Disable Performance Log");
            menu.add(1, 3, 2, "Write Performance Log");
            menu.add(1, 4, 3, "Delete Performance Log");
            menu.add(1, 5, 4, "Write Network Log");
            menu.add(1, 6, 5, "Write Code Coverage Data");
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The fragment gets the first chance, then the drawer toggle, which consumes home when its
        // indicator is enabled. Only after both decline does home act as Up below.
        if (_fragment != null && _fragment.onOptionsItemSelected(item)) {
            return true;
        }

        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if(collectionContext != null) {
                //Setting the Metrics for the Analytics report
                _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
            }
            // At the root, Up jumps to the first viewable element of the drawer collection's
            // leading chunk. Nothing happens when the collection is a shell, the chunk is missing
            // or it has no viewable elements.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // At the root, navigate to the first element of the drawer collection
                if (collectionContext != null) {
                    Collection drawerCollection = _collectionContext.getDrawerCollection();
                    if (!drawerCollection.isShell()) {
                        ISignalingPagedChunk chunk = drawerCollection.getLeadingChunk();
                        if(chunk != null) {
                            // The chunk's viewable elements are copied into a new list before the
                            // first one is read.
                            List<CollectionElement> viewableElements = new ArrayList<CollectionElement>(chunk.getViewableElements());
                            if(!viewableElements.isEmpty())
                                navigateToTlcElement(viewableElements.get(0));
                        }
                    }
                }
            } else {
                // otherwise treat this as a regular back button press
                onBackPressed();
            }
        } else if (itemId == R.id.social_share_button) {
            actionSocialShare();
        } else if (itemId == R.id.refresh_button) {
            refreshCollection();
        } else if (itemId == 1) {
            PerformanceLogger.isPerformanceLogEnabled = true;
        } else if (itemId == 2) {
            PerformanceLogger.isPerformanceLogEnabled = false;
        } else if (itemId == 3) {
            PerformanceLogger.writePerformanceMetricToFile();
        } else if (itemId == 4) {
            PerformanceLogger.deletePerformanceMetricFile();
        } else if (itemId == 5) {
            PerformanceLogger.writeNetworkLog();
        } else if (itemId == 6) {
            GenerateCoverageReport.write();
        } else {
            // not one of our menu items, let super handle it
            return super.onOptionsItemSelected(item);
        }
        // handled here
        return true;
    }

    public void actionSocialShare() {
        final CollectionElement element = getCollectionElementInFocus();
        // Sharing needs both a focused element and a publication. It proceeds only when the
        // current publication allows social sharing and the focused content is an Article. The
        // receiver id in the intent routes the result to _socialShareReceiver.
        final UnversionedReference<Publication> publication = _collectionContext != null ? _collectionContext.getPublication() : null;
        if (element != null && publication != null) {
            final Publication latestPublication = publication.getCurrent();
            final ContentElement content = element.getContentElement();
            if (latestPublication != null && latestPublication.isSocialSharingEnabled() && content instanceof Article) {
                startActivity(_socialShareService.getShareIntent(getApplicationContext(), element, _socialShareReceiverId));
            } else {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Social sharing only available for articles");
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextChange(): %s", CollectionActivity.class.getSimpleName(), hashCode(), newText);
        // Any edit away from the last submitted term clears it. For example, after submitting
        // "cat" and then typing "ca", the field is null, so submitting "cat" again runs the search
        // rather than being ignored as a repeat.
        if (newText == null || !newText.equals(_lastSubmittedSearchQuery)) {
            // changing query clears the cached query, otherwise we won't be able to
            // detect changing back to the last submitted query
            _lastSubmittedSearchQuery = null;
        }
        // Returning false leaves the text change to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", CollectionActivity.class.getSimpleName(), hashCode(), query);
        // Returning false lets SearchView handle the submit itself. The search is run in
        // onNewIntent when the ACTION_SEARCH intent arrives.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onNewIntent()", CollectionActivity.class.getSimpleName(), hashCode());

        // A navTo in the new intent is recorded before any branch runs, and onResume delivers it.
        String navToString = _collectionViewUtils.getNavToFromIntent(intent);
        if(navToString != null) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() navTo: %s", navToString);
            _navToUri = Uri.parse(navToString);
        }
        final String action = intent.getAction();
        // Searches are handled only when the current publication enables search. Otherwise a
        // search intent falls through to the other branches.
        if (Intent.ACTION_SEARCH.equals(action) && MainApplication.getPublication().getCurrent().isSearchEnabled()) {
            // handle a search
            final String searchTerm = intent.getStringExtra(SearchManager.QUERY);
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, searchTerm);

            if (_collectionContext == null) {
                // The activity does not have a collection context yet
                DpsLog.e(DpsLogCategory.ACTIVITY, "CollectionContext was null when handling a search.");
                return;
            }

            if (searchTerm == null) {
                // The search query is missing
                DpsLog.e(DpsLogCategory.ACTIVITY, "Search query was null");
                return;
            }

            if (searchTerm.equals(_lastSubmittedSearchQuery)) {
                // The search should not be executing because the searched phrase has not changed
                DpsLog.d(DpsLogCategory.ACTIVITY, "Search query did not change from the previous submission. Ignoring search.");
                return;
            }

            // Recorded before navigating, so a second identical intent is dropped by the check
            // above.
            _lastSubmittedSearchQuery = searchTerm;

            // The search has not been submitted before, so start a new navigation action.
            // We suppress the next page view analytics event because search produces its own unique analytics.
            _collectionEvents.ignoreNextView();

            _searchEvents.setSearchTerm(searchTerm);
            _searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

            navigateTo(_collectionViewUtils.getLoadAtFromIntent(intent), null, false);
        } else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            // The intent carries a potentially new preflight publication.
            final String comingIntendedPublicationName = intent.getExtras().getString("PreflightPublication");
            String publicationName = null;

            // Check the current preflight collection to see if it the same
            if (comingIntendedPublicationName != null && _collectionContext != null) {
                final UnversionedReference<Publication> publication = _collectionContext.getPublication();
                if (publication != null) {
                    final Publication publicationContent = publication.getCurrent();
                    if (publicationContent != null) {
                        publicationName = publicationContent.getName();
                    }
                }
            }

            // The publication that is set in preflight to be visible is the same as the one that is in the current collection fragment.
            // So to return to the same collection do not reset the activity.
            if (!Objects.equals(publicationName, comingIntendedPublicationName)) {
                resetAndRecreateActivity();
            }
        } else if(intent.hasExtra(DpsFcmListenerService.INTENT_SOURCE) && intent.getStringExtra(DpsFcmListenerService.INTENT_SOURCE).equals(DpsFcmListenerService.PUSH)) {

            // this is a push notification
            setIntent(intent);
        } else {
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            // Any other intent navigates only for sideloading loads; all other LoadAt types are
            // ignored here.
            if(loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                navigateTo(loadAt, null, false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A pending recreation is re-checked against the new configuration. A resumed activity
        // recreates at once with delay 0; otherwise it posts with 1 ms so the lifecycle can finish
        // first. If the mismatch is gone, the latch is cleared and the drawer toggle receives the
        // configuration as usual.
        if (shouldRecreate()) {
            if (activityInWrongOrientation() ||
                    isActivityDimensionChangedInMultiWindow()) {
                if (isActivityResumed()) {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", hashCode());
                    recreateActivity(0);
                } else {
                    // Let the activity complete its lifecycle before recreate() is called
                    DpsLog.w(DpsLogCategory.ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.", hashCode());
                    recreateActivity(1);
                }

                return;
            } else {
                _shouldRecreate = false;
            }
        }
        if (_drawerToggle != null) {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    // Returns true if the activity has not stopped, the screen is interactive and the orientation or multi-window dimension has changed.
    public boolean shouldRecreate()
    {
        // Recomputed only while false, so a true result sticks until onConfigurationChanged clears
        // it. Screen interactivity uses isInteractive from API 20 and isScreenOn below, so a
        // rotation with the screen off does not recreate.
        if (!_shouldRecreate) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isInteractive = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
            _shouldRecreate = !isActivityStopped() && isInteractive &&
                    (activityInWrongOrientation() ||
                            isActivityDimensionChangedInMultiWindow());
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - shouldRecreate=%s", CollectionActivity.class.getSimpleName(), hashCode(), _shouldRecreate);
        return _shouldRecreate;
    }

    private boolean isActivityDimensionChangedInMultiWindow()
    {
        // Only API 24+ in multi-window mode counts. Width or height must differ from the size
        // captured in onCreate; for example, 1080x960 against 1080x1920 reports a change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            Dimension dimension = _deviceUtils.getUsableScreenDimensions(this);
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s", (!_activityDimension.equals(dimension)));
            return _activityDimension.width != dimension.width || _activityDimension.height != dimension.height;
        } else {
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:false");
            return false;
        }
    }

    private boolean activityInWrongOrientation()
    {
        // The app check runs first, and on its first call it asks DeviceUtils to apply the
        // required orientation.
        return activityInWrongOrientationFromApp() ||
                activityInWrongOrientationFromDevice();
    }

    private boolean activityInWrongOrientationFromApp()
    {
        // Computed once from DeviceUtils.setOrientation's result. In multi-window mode a reported
        // mismatch is forced to false, since the window cannot follow the requested orientation.
        if (_activityInWrongOrientation == null) {
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && _activityInWrongOrientation) {
                _activityInWrongOrientation = !isInMultiWindowMode();
            }
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    private boolean activityInWrongOrientationFromDevice()
    {
        // Applies only to dual-orientation activities or multi-window windows, where orientation
        // can change without a recreation. It then compares the current orientation with the one
        // captured in onCreate.
        boolean activityInWrongOrientation = (isDualOrientation() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()))
                && _activityOrientation != _deviceUtils.getCurrentOrientation();
        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from device:%s", activityInWrongOrientation);
        return activityInWrongOrientation;
    }

    private boolean isDualOrientation()
    {
        final int activityRequestedOrientation = getRequestedOrientation();
        // Dual orientation means the activity requested SCREEN_ORIENTATION_USER, following the
        // user's rotation.
        return activityRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Recreates this activity. If delayInMS is non-0, uses a Runnable to
     * postOnUiThread the call to {@link #recreate()}.
     *
     * @param delayInMS - time in ms to wait before recreating the activity.
     */
    private void recreateActivity(final long delayInMS) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - recreateActivity()", CollectionActivity.class.getSimpleName(), hashCode());

        if (_drawerView != null) {
            // Layout in the drawer is suppressed before the recreation, so the drawer is not laid
            // out again while the activity is rebuilt.
            _drawerView.setSuppressLayout(true);
        }

        // The overridden recreate() still gates both paths, so nothing happens unless
        // _shouldRecreate is true and no recreation has run yet.
        if (delayInMS == 0) {
            recreate();
        } else {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, delayInMS, false);
        }
    }

    /**
     * Removes all fragments and the current content fragment on the activity and then recreates the activity.
     */
    private void resetAndRecreateActivity() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - resetAndRecreateActivity()", CollectionActivity.class.getSimpleName(), hashCode());
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs posted on the UI thread. It removes every fragment in one transaction and
                // sets _fragment to null, so onSaveInstanceState copies the original bundle
                // instead of saving a fragment. It sets _shouldRecreate so the recreate() guard
                // lets the call through.
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null) {
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for (Fragment fragment : fragments) {
                        if (fragment != null) {
                            transaction.remove(fragment);
                        }
                    }
                    transaction.commit();
                }
                _fragment = null;
                _shouldRecreate = true;
                recreate();
            }
        }, 1, false);
    }

    /**
     * Recreates the activity only once, and only when a recreation is pending.
     */
    @Override
    public void recreate() {
        // Prevent calling recreate() multiple times
        if (!_calledRecreate && _shouldRecreate) {
            // Marked before calling super, so further calls on this instance, whether posted or
            // immediate, become no-ops. The new instance starts with both flags false.
            _calledRecreate = true;
            DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - CALLING RECREATE", CollectionActivity.class.getSimpleName(), hashCode());
            super.recreate();
        }
    }

    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // Makes the fragment's transition view visible again before the pop, so the return
        // transition has a visible view to animate.
        if(_fragment != null && _fragment.getTransitionView() != null)
            _fragment.getTransitionView().setVisibility(View.VISIBLE);

        if (_drawerLayout != null)
            _drawerLayout.closeDrawers();
        // In preflight mode, back at the root of the stack leaves the collection for the project
        // list instead of closing the activity, unless opened from the phonegap server.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            super.onBackPressed();
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) has _fragment %x", this.hashCode(), (_fragment != null ? _fragment.hashCode() : 0));
            // update reference to collection fragment
            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
            // mark the restored fragment as reached by the back button
            final Bundle extras = getBundleOnBackButtonPressed();
            if (_fragment != null)
                _fragment.setArguments(extras);
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) update _fragment to %x", this.hashCode(), (_fragment != null ? _fragment.hashCode() : 0));
            if (_fragment != null && _fragment.getCollectionContext() != null)
                setCollectionContext(_fragment.getCollectionContext());

        }
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    /**
     * Builds the arguments given to a fragment restored by the back button, with
     * "isBackButtonPressed" set to true.
     */
    private Bundle getBundleOnBackButtonPressed() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBackButtonPressed", true);
        return bundle;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first records a BACK referral metric, then gives the navigation controller a
            // chance to handle it. Only if the controller declines does default key handling run.
            CollectionContext collectionContext = _fragment != null ? _fragment.getCollectionContext() : null;
            if(collectionContext != null) {
                //Setting the Metrics for the Analytics report
                _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);
                if (collectionContext.getNavigationController() != null
                        && collectionContext.getNavigationController().handleBackNavigation()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull final AccessibilityEvent event) {
        // Only the first activity launch populates accessibility events normally and then clears
        // the flag. Later launches consume the event by returning true.
        if (MainApplication.getIsFirstActivityLaunch()) {
            // Only the first launch populates accessibility events normally.
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }
        // Returning true consumes the event
        return true;
    }

    private void refreshCollection() {
        final CollectionElement element = getCollectionElementInFocus();
        // Only a focused Collection is refreshed. The update check runs on the background executor
        // and skips shell content.
        if(element != null && element.getContentElement() instanceof Collection) {
            // Check the focused collection for updates in the background
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    ContentElement contentElement = element.getContentElement();
                    if (!contentElement.isShell())
                        element.getUnversionedReference().checkForUpdate();
                }
            });
        }

    }

    private CollectionElement getCollectionElementInFocus() {
        // Expects _fragment to be set. It returns null when the fragment has no collection context
        // yet.
        CollectionElement focusElement = null;
        if (_fragment.getCollectionContext() != null)
            focusElement = _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement();
        return focusElement;
    }

    public HudViewController getHudViewController() {
        return _hudController;
    }

    public void setCollectionContext(CollectionContext collectionContext)
    {
        // Called when the fragment's collection is ready, including after a back navigation. The
        // drawer receives the context, and any saved drawer state is applied once and cleared. The
        // toggle is updated for the new element. A pending navTo is delivered unless the activity
        // is stopped, in which case onResume delivers it.
        _collectionContext = collectionContext;
        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity@%x setCollectionContext", hashCode());

        if(_drawerView != null) { // Can be null due to timing of fragment loads
            _drawerView.setCollectionContext(collectionContext);
            if(_drawerSavedState != null) {
                _drawerView.setDrawerState(_drawerSavedState);
                _drawerSavedState = null;
            }
        }

        // Make sure back button state is consistent
        updateDrawerToggle(collectionContext.getCollectionElement());

        // Deliver a pending navTo URI now that a collection context exists.
        if(_navToUri != null && !isActivityStopped()) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    public void navigateTo(Uri navToUri)
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", navToUri);
        // A running activity with a context navigates at once; otherwise the URI waits in
        // _navToUri.
        if(!isActivityStopped() && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(navToUri);
        } else {
            _navToUri = navToUri;
        }

        // When stopped, a CollectionActivity is started in a new task with the finish action. In
        // the existing task it is not the root, so its onCreate finishes it, and the pending URI
        // is handled when this instance resumes.
        if(isActivityStopped()) {
            // Launch with ACTION_FINISH so that an extra instance finishes itself.
            Intent startActivity = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            startActivity.setAction("dps.action.finish");
            startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(startActivity);
        }
        // Dismiss any paywall that is shown
        PaywallDialogFragment.dismissDialog(this);
    }

    public void navigateTo(LoadAt loadAt, View clickedView)
    {
        navigateTo(loadAt, clickedView, false);
    }

    @SuppressLint("NewApi") // We are checking the build version before calling LOLIPOP specific functions
    public void navigateTo(final LoadAt loadAt, final View clickedView, final boolean shouldDestroyPreviousActivity)
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, shouldDestroyPreviousActivity);

        // Flushing starts CollectionActivity in a cleared task with no animation and passes the
        // LoadAt as the "load_at" extra, so this activity and its back stack are replaced.
        if (shouldDestroyPreviousActivity) {
            Intent startActivity = new Intent(this, CollectionActivity.class);
            startActivity.putExtra("load_at", loadAt);
            startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(startActivity);
            overridePendingTransition(0, 0);
            return;
        }

        // A fragment that is not resumed defers the request. A one-shot handler re-runs this
        // method with the same arguments on the UI thread once the fragment resumes.
        if (_fragment != null && !_fragment.isResumed()) {
            // Fragment is not resumed yet, so navigate once it resumes
            _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                @Override
                public void onDispatch(@Nullable Void aVoid) {
                    // Navigate on the UI thread
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(loadAt, clickedView, shouldDestroyPreviousActivity);
                        }
                    });
                }
            });
            return;
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TransitionInflater inflater = TransitionInflater.from(this);
        Transition exitTransition = null;

        // From Lollipop on, the outgoing fragment fades out only after the move transition's
        // duration and fades back in when re-entered from the back stack.
        if (_fragment != null && inflater != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transitionSlide = inflater.inflateTransition(android.R.transition.move);
            exitTransition = transitionSlide;

            Fade delayedFadeOut = new Fade();
            delayedFadeOut.setStartDelay(transitionSlide.getDuration());

            _fragment.setExitTransition(delayedFadeOut);
            Fade reenterFadeIn = new Fade();
            _fragment.setReenterTransition(reenterFadeIn);
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", this.hashCode(), _fragment.hashCode());

        // The new fragment replaces the field here, so later code, including the transition
        // listeners, refers to the incoming fragment.
        _fragment = new CollectionFragment();

        if (inflater != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(clickedView != null) {
                // Transition for the shared element itself
                if(clickedView instanceof ImageCardView) {
                    ImageCardView cardView = ((ImageCardView)clickedView);
                    cardView.showTransitionView();
                }
                // The incoming fragment reuses the move transition as its shared-element enter
                // transition. The return transition hides the clicked card's transition view when
                // it ends.
                _fragment.setSharedElementEnterTransition(exitTransition);
                Transition returnTransition = inflater.inflateTransition(android.R.transition.move);
                _fragment.setSharedElementReturnTransition(returnTransition);
                returnTransition.addListener(new SimpleTransitionListener()
                {
                    @Override
                    public void onTransitionEnd(Transition transition)
                    {
                        // Hide the card's transition view once the return transition ends.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageCardView)clickedView).hideTransitionView();
                            }
                        });

                    }
                });
            }

            if(exitTransition != null) {
                // When the move transition ends, the transition view of whatever fragment the
                // field then holds is hidden on the UI thread.
                exitTransition.addListener(new SimpleTransitionListener()
                {
                    @Override
                    public void onTransitionEnd(Transition transition)
                    {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _fragment.hideTransitionView();
                            }
                        });
                    }
                });
            }
        }
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);
        // A null LoadAt leaves the new fragment without arguments.
        if (loadAt != null) {
            Bundle args = new Bundle();
            args.putSerializable("load_at", loadAt);
            _fragment.setArguments(args);
        }

        if (clickedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, clickedView must be an ImageCardView. Its transition view's name
            // becomes the shared-element link between the two fragments.
            View transitionView = ((ImageCardView)clickedView).getTransitionView();
            _fragment.setTransitionName(transitionView.getTransitionName());
            transaction.addSharedElement(transitionView, transitionView.getTransitionName());
        }

        transaction.addToBackStack(null);
        // Replacing under "fragment_tag" keeps the lookup in onBackPressed pointed at the visible
        // fragment. The back-stack entry lets back return to the previous fragment.
        transaction.replace(R.id.collection_container, _fragment, "fragment_tag");
        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", this.hashCode(), _fragment.hashCode());
        transaction.commit();
    }

    private void navigateToTlcElement(CollectionElement navTo) {
        // If we are navigating to a root level collection element, we may simply need to navigate via heirarchy,
        // or we may need to navigate via top level content.

        CollectionFragment fragment = _fragment;
        CollectionContext collectionContext = fragment.getCollectionContext();

        // When the current collection is the drawer collection, navigation stays inside it, using
        // the top-level collection's horizontal-navigation setting, and then clears the
        // controller's back stack. Otherwise the top-level content's scroll position is set to the
        // target's name and persisted in the background. The activity is then relaunched in a new
        // task to load that content. _fragment must be set.
        if(collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
            // We can just navigate using heirarchy.
            NavigationController controller = collectionContext.getNavigationController();

            // Horizontal navigation follows the top level collection's setting
            boolean hNavEnabled = ((Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
            controller.navTo(navTo, hNavEnabled);
            controller.clearBackStack();
        } else {
            // Need to leverage top level content in this case.
            CollectionElement collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
            collectionElement.setScrollPosition(new CollectionScrollPosition(navTo.getContentElement().getName()), new NavigationController.ScrollDescriptor(this, false), false);
            collectionElement.backgroundPersist();

            // Load the top level content element
            final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, collectionElement.getId(), collectionContext);

            navigateTo(loadAt, null, true);
        }
    }

    public void navigateToParent() {
        // Posts a runnable that remembers the element in focus when navigateToParent is called; it
        // pops until that element changes.
        _threadUtils.postOnUiThread(
                new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()),
                0,
                false);
    }

    public void toggleHud() {
        // Manual toggling applies only when HUD visibility is DEFAULT. Other modes log the attempt
        // and return.
        if(_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s", _chromeCustomization.getHudVisibility());
            return;
        }
        if(_hudController != null)
            _hudController.toggle();
    }

    private class NavToParentRunnable implements Runnable {

        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(CollectionElement currentCollectionElement) {
            _currentCollectionElement = currentCollectionElement;
        }

        @Override
        public void run() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops once and re-posts itself while the restored fragment still shows the same
            // element. It stops as soon as the element differs or the back stack is empty. For
            // example, with X showing twice above parent P, the first pop still shows X, and the
            // second shows P and stops.
            if(fragmentManager.getBackStackEntryCount() != 0) {
                CollectionActivity.this.onBackPressed();
                CollectionElement elementAfterPop
                        = _fragment.getCollectionContext().getCollectionElement();
                if(elementAfterPop == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
                }
            }
        }
    }

    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    /**
     * Below Lollipop, the action mode is remembered and tied to scroll-position changes. On all
     * versions the HUD stays locked visible until onSupportActionModeFinished unlocks it.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode actionMode) {
        // Before Lollipop, finish the action mode when the focused element changes
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            }
            _actionMode = actionMode;
            _isSupportActionModeActive = true;
        }
        // Keep the HUD shown while the action mode is active
        _hudController.lockShown();
        super.onSupportActionModeStarted(actionMode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Undoes the subscription made in onSupportActionModeStarted on the same versions.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            }
            _isSupportActionModeActive = false;
        }
        // This will make HudController start working normally.
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> collectionContextPropertyChange) {
            // Only a "scrollPosition" change whose focus index differs finishes the action mode. A
            // move from index 2 to 3 finishes it, while a scroll that keeps index 2 leaves it
            // open.
            if("scrollPosition".equals(collectionContextPropertyChange.getPropertyName())
                    && ((CollectionScrollPosition) collectionContextPropertyChange.getNewValue()).getFocusIndex() != ((CollectionScrollPosition) collectionContextPropertyChange.getOldValue()).getFocusIndex()) {
                // The focus moved to another element, so finish the action mode.
                if (_actionMode != null) {
                    _actionMode.finish();
                }
            }
        }
    };

}
