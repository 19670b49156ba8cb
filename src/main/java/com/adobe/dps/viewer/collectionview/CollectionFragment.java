/*
 * Hosts a collection's content view inside a CollectionActivity, building the view and its
 * CollectionViewController on the first onCreateView and reusing both when the view is requested
 * again. Dependencies come from the application graph in the constructor. Lifecycle callbacks are
 * forwarded to the controller and announced through per-event signals. On every resume a
 * background runnable asks the service for a newer collection version, applies it, and posts
 * createCollectionViewControllerIfNecessary to the main thread, which replaces the controller only
 * when the displayed collection no longer matches the reference's current one. Margins follow HUD
 * visibility and the system bars, and they are recomputed on each device-flip signal.
 */
package com.adobe.dps.viewer.collectionview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.controller.CollectionViewController;
import com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils;
import com.adobe.dps.viewer.collectionview.controller.LoadAt;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.view.CollectionView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CollectionFragment extends Fragment
{
    private CollectionViewController _collectionController = null;
    private CollectionView _collectionView = null;
    /**
     * Where the controller should open: read from the "load_at" argument or from the activity
     * intent, and rebuilt around the focused element when the controller is recreated.
     */
    private LoadAt _loadAt = null;
    /**
     * True from onCreateView until onDestroyView; every controller, old or newly created, is kept
     * in step with it through setFragmentAdded.
     */
    private boolean _isFragmentAdded = false;
    /**
     * Full-size screen from the layout that covers the collection until hideTransitionView fades
     * it out.
     */
    private View _transitionView = null;
    private String _transitionName = null;
    /**
     * Mirrors the "isBackButtonPressed" argument, which is read while an existing controller is
     * being checked; it is cleared together with the arguments once a recreation goes ahead.
     */
    private boolean getPreviousActivityData;

    /**
     * State handed to onCreate; onSaveInstanceState passes it through unchanged while no
     * controller exists to save its own.
     */
    private Bundle _savedState = null;

    // OBJECT INJECTION

    @Inject ViewControllerFactory _controllerFactory;
    /**
     * Like the field above, these are package-private so the member injector in the same package
     * can assign them; they are null until the constructor's inject call returns.
     */
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject PinManager _pinManager;

    // INITIALIZATION

    public CollectionFragment()
    {
        super();

        // Inject self
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Create signals
        _fragmentStartedSignal = _signalFactory.createSignal();
        // The signals must be created after the inject call, because _signalFactory is only set by
        // that call.
        _fragmentResumedSignal = _signalFactory.createSignal();
        _fragmentPausedSignal = _signalFactory.createSignal();
        _fragmentStoppedSignal = _signalFactory.createSignal();
        _fragmentDestroyedSignal = _signalFactory.createSignal();

        DpsLog.v(DpsLogCategory.FRAGMENT, "CollectionFragment(%x)", CollectionFragment.this.hashCode());
    }

    // FRAGMENT LIFECYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Log methods
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onCreateView(%x)", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode(),
                savedInstanceState == null ? 0 : savedInstanceState.hashCode());

        // Whether the LoadAt was taken from the fragment arguments, used to decide on the transition
        boolean loadAtFromArguments = false;

        // Get the activity
        CollectionActivity activity = (CollectionActivity) getActivity();

        _isFragmentAdded = true;

        // Taken when the same instance builds its view again; the view and controller from the
        // first pass are reused, so LoadAt lookup, margins, transition setup and controller
        // creation are all skipped.
        if (_collectionView != null)
        {
            // The content view already exists; detach it from its old parent before reusing it.
            if(_collectionView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup)_collectionView.getParent()).removeView(_collectionView);
            }

            // Pushes the existing controller's context and focused element back to the HUD; when
            // nothing is in focus the HUD receives null for both the element and its content.
            final CollectionContext collectionContext = _collectionController.getCollectionContext();
            if (collectionContext != null)
            {
                activity.getHudViewController().setCollectionContext(collectionContext);

                CollectionElement collectionElement = collectionContext.getCollectionElementInFocus();
                activity.getHudViewController().setFocusContent(collectionElement,
                        collectionElement != null ? collectionElement.getContentElement() : null);
            }

            _collectionController.setFragmentAdded(_isFragmentAdded);

            // Return the contents of our content view
            return _collectionView;
        }

        // get the loadAt data from the fragment arguments or the intent
        if (getArguments() != null && getArguments().containsKey("load_at"))
        {
            // Arguments take precedence over the intent, and only a LoadAt taken from arguments
            // can lead to a shared-element transition below.
            _loadAt = (LoadAt) getArguments().getSerializable("load_at");
            loadAtFromArguments = true;
        }
        else
        {
            // Get the LoadAt from intent
            _loadAt = _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent());
        }

        // Create the content view
        _collectionView = _viewFactory.createCollectionFragmentLayout(activity);

        // Layout hud
        updateLayout();

        // Listen for device flipped
        ((DpsActivity)getActivity()).getDeviceFlippedSignal().add(_deviceFlippedHandler);

        // Set the initial transition view
        _transitionView = _collectionView.findViewById(R.id.view_transition_screen);

        // The transition screen takes the ARTICLE chrome background colour when one is configured;
        // otherwise it keeps the colour from the layout.
        ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if(descriptor != null && descriptor.backgroundColor != null)
        {
            _transitionView.setBackgroundColor(descriptor.backgroundColor);
        }

        // A transition is only done when a shared element transition exists and the LoadAt came from the arguments
        boolean doTransition = false;
        // Shared-element transitions exist only from Lollipop on; the name comes from
        // setTransitionName and is null if that was never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSharedElementEnterTransition() != null)
        {
            _transitionView.setTransitionName(_transitionName);
            doTransition = loadAtFromArguments;
        }

        // do this AFTER the transition view is determined to be on or off.
        createCollectionViewControllerIfNecessary();

        // Only display if needed
        CollectionElement collectionElement = _collectionController.getCollectionElement();
        // A null element, a sideloaded collection or no transition completes the transition at
        // once and starts the fade; in the remaining case the screen stays opaque until another
        // caller invokes hideTransitionView.
        if(collectionElement == null || collectionElement.getContentElement().isSideloaded() || !doTransition)
        {
            // collections that are sideloaded need to navigate immediately.
            _collectionController.setActivityTransitionCompleted();
            hideTransitionView();
        }

        // Return the newly created content view
        return _collectionView;
    }

    /**
     * Worked example: with ALWAYS_ON, a 24 px status bar, a 56 px action bar and a 48 px bottom
     * navigation bar, the margins are left 0, top 80, right 0, bottom 48. With STATUS_BAR_ONLY the
     * top is 24. With any other visibility, all four margins stay 0.
     */
    private void updateLayout()
    {
        if (_collectionView != null)
        {
            FragmentActivity activity = getActivity();

            // Determine the appropriate margins
            int statusBarHeight = 0;
            int topMargin = 0;
            int leftMargin = 0;
            int bottomMargin = 0;
            int rightMargin = 0;

            // The soft navigation bar is reserved only under these two modes; for any other mode
            // the view fills its parent with no margins.
            ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
            if(hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_ON || hudVisibility == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY)
            {
                // Add top margin for status bar
                statusBarHeight = _deviceUtils.getStatusBarHeight();
                topMargin += statusBarHeight;

                // Add top margin for action bar
                if(hudVisibility == ChromeCustomization.HudVisibility.ALWAYS_ON)
                {
                    int actionBarHeight = _deviceUtils.getActionBarHeight(activity);
                    topMargin += actionBarHeight;
                }

                // Add margin soft navigation bar
                switch(_deviceUtils.getSoftNavigationBarPosition(activity))
                {
                    // Only one side gets a navigation-bar margin, matching the reported bar
                    // position; any other position leaves all three side margins at 0.
                    case BOTTOM:
                    {
                        int softNavigationBarHeight = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
                        bottomMargin = softNavigationBarHeight;
                        break;
                    }
                    case RIGHT:
                    {
                        int softNavigationBarWidth = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                        rightMargin = softNavigationBarWidth;
                        break;
                    }
                    case LEFT:
                    {
                        int softNavigationBarWidth = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                        leftMargin = softNavigationBarWidth;
                        break;
                    }
                }
            }

            // Create a layout params with the appropriate margins
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            _collectionView.setLayoutParams(params);
        }
    }

    // Create a collection view controller instance if necessary.
    private void createCollectionViewControllerIfNecessary()
    {
        // Reached from onCreateView and from the runnable posted by the update check, and it
        // throws rather than touching views and the controller off the main thread.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must create view controller on main thread.");
        }

        // The background update check can finish before onCreateView has built the view; in that
        // case there is nothing to attach a controller to yet.
        if (_collectionView == null)
        {
            // No content view
            DpsLog.d(DpsLogCategory.FRAGMENT, "Not recreating collection controller. Content view has not been created.");
            return;
        }

        if (_loadAt == null)
        {
            // No load at
            DpsLog.d(DpsLogCategory.FRAGMENT, "Not recreating collection controller. LoadAt is null.");
        }

        // getActivity returns null once the fragment is detached, which can happen while an update
        // check is still in flight.
        CollectionActivity activity = (CollectionActivity)getActivity();
        if (activity == null)
        {
            // No activity
            DpsLog.d(DpsLogCategory.FRAGMENT, "Not recreating collection controller. Activity is null.");
            return;
        }

        // Ensure thread safety
        synchronized (this)
        {
            // With an existing controller, the code below decides whether to keep it or replace
            // it; without one, execution falls straight through to creation.
            if (_collectionController != null)
            {
                if (_collectionController.getCollectionContext() == null)
                {
                    // No collection context
                    DpsLog.d(DpsLogCategory.FRAGMENT, "Not recreating collection controller. Collection context is null.");
                    return;
                }

                // Get the collection context from the existing view controller
                final CollectionContext collectionContext = _collectionController.getCollectionContext();

                // Get the displayed collection version and the current collection version
                Collection displayedCollection = collectionContext.getDisplayedCollection();

                // getCurrent is the version the reference now points at, which the background
                // check may have advanced; displayedCollection is what the controller is showing.
                UnversionedReference<ContentElement> collectionRef = collectionContext.getCollectionElement().
                    getUnversionedReference();

                // The flag is re-read from the arguments on every call until they are cleared
                // below.
                if(getArguments() != null)
                {
                    getPreviousActivityData = getArguments().getBoolean("isBackButtonPressed");
                }

                // Check if the collection version has changed. If it has been changed, then we need to create a new
                // collection view controller.
                if(getPreviousActivityData)
                {
                    // After a back navigation the controller is always recreated on API 27
                    if(collectionRef.getCurrent().equals(displayedCollection) && (!getPreviousActivityData || Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1))
                    {
                        DpsLog.d(DpsLogCategory.FRAGMENT, "Not recreating collection controller. Collection version has not changed.");
                        return;
                    }
                }
                else
                {
                    // Example: if the update check moved the reference to a new version while the
                    // controller still shows the old one, equals fails and the controller is
                    // rebuilt; if nothing changed, the method returns here.
                    if (collectionRef.getCurrent().equals(displayedCollection))
                    {
                        DpsLog.d(DpsLogCategory.FRAGMENT, "Not recreating collection controller. Collection version has not changed.");
                        return;
                    }
                }

                // Get the collection element in focus
                CollectionElement collectionElementInFocus = collectionContext.getCollectionElementInFocus();

                // Clear the back navigation flag and the arguments so they are not applied again
                if(getArguments() != null)
                {
                    // Clearing the arguments means the back-navigation flag is applied at most
                    // once.
                    getPreviousActivityData = false;
                    setArguments(null);
                }

                // Update the load at target
                if (collectionElementInFocus != null)
                {
                    // Create a descriptor for the scroll position.
                    String scrollPositionTarget = collectionElementInFocus.getContentElement().getName();
                    // The scroll position is keyed by the focused element's name, so the new
                    // controller can reopen at the same item.
                    CollectionScrollPosition collectionScrollPosition = new CollectionScrollPosition(scrollPositionTarget);

                    // Persist the scroll position
                    CollectionElement collectionElement = collectionContext.getCollectionElement();
                    // Saved on the collection element and persisted in the background before the
                    // old controller is destroyed, so the position survives the switch.
                    collectionElement.setScrollPosition(collectionScrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                    collectionElement.backgroundPersist();

                    // Create and update the load at target
                    Integer collectionIndex = Integer.valueOf(collectionElement.getId());
                    // Keeps the original LoadAt type but targets this collection's id and carries
                    // the existing context into the new controller.
                    _loadAt = new LoadAt(_loadAt.getType(), collectionIndex, collectionContext);
                }
                // Destroy the old view controller
                _collectionController.onDestroy();

                // The old controller has already been destroyed at this point, so the controller
                // field must be replaced before the method leaves.
                DpsLog.d(DpsLogCategory.FRAGMENT, "Creating a new CollectionViewController as a result of a Collection update.");
            }

            // Create the new view controller
            _collectionController = _controllerFactory.createCollectionViewController(activity, activity.getHudViewController(), this, _collectionView, _loadAt);
            // A controller created late still learns whether the view is currently attached,
            // because onCreateView or onDestroyView may have run before it existed.
            _collectionController.setFragmentAdded(_isFragmentAdded);
        }
    }

    /**
     * Marks the activity transition as completed and fades the transition view out.
     */
    @SuppressLint("NewApi")
    public void hideTransitionView()
    {
        // Null only when the transition view is hidden before any controller exists.
        if(_collectionController != null )
        {
            _collectionController.setActivityTransitionCompleted();
        }

        // Fades from fully opaque to fully transparent over one second.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(_transitionView, View.ALPHA, 1f, 0f);
        alphaAnimator.setDuration(1000L);
        alphaAnimator.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation)
            {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Hidden only at the end of the fade; if the animation is cancelled, the view
                // keeps whatever alpha it had reached and stays visible.
                _transitionView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // Do nothing
            }
        });

        alphaAnimator.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onCreate(%x)", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode(),
                savedInstanceState != null ? savedInstanceState.hashCode() : 0);
        super.onCreate(savedInstanceState);

        // Kept so onSaveInstanceState can return this state if the fragment is saved before a
        // controller is created.
        _savedState = savedInstanceState;
    }

    @Override
    public void onStart()
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onStart()", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode());
        super.onStart();

        // Each signal is dispatched after the framework callback, so listeners observe the
        // fragment already in the new state.
        _fragmentStartedSignal.dispatch(null);
    }

    @Override
    public void onResume()
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onResume()", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode());
        super.onResume();

        // Resume the collection view controller
        if (_collectionController != null)
        {
            // Null on a resume that happens before onCreateView has built the controller.
            _collectionController.onResume();
        }

        // Run an asynchronous check for collection updates.
        _executor.execute(_checkForCollectionUpdateRunnable);

        _fragmentResumedSignal.dispatch(null);
    }

    @Override
    public void onPause()
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onPause()", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode());
        super.onPause();

        _fragmentPausedSignal.dispatch(null);
    }

    @Override
    public void onStop()
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onStop()", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode());
        super.onStop();

        // Stop the collection view controller
        if (_collectionController != null)
        {
            // The stop is forwarded to the controller before listeners are told.
            _collectionController.onStop();
        }

        _fragmentStoppedSignal.dispatch(null);
    }

    @Override
    public void onDestroy()
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onDestroy()", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode());
        if (_collectionController != null)
        {
            // The controller is destroyed and the flip handler removed before listeners hear of
            // the destroy and before super.onDestroy runs.
            _collectionController.onDestroy();
        }
        ((DpsActivity)getActivity()).getDeviceFlippedSignal().remove(_deviceFlippedHandler);

        _fragmentDestroyedSignal.dispatch(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onDestroyView()", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode());
        // Update field to reflect that this fragment is no longer added
        _isFragmentAdded = false;
        if(_collectionController != null)
        {
            // Only the flag changes here; the view and controller are kept for reuse if
            // onCreateView runs again.
            _collectionController.setFragmentAdded(_isFragmentAdded);
        }
        super.onDestroyView();
    }

    // INSTANCE STATE

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onSaveInstanceState(%x)", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode(),
                outState == null ? 0 : outState.hashCode());

        // if we haven't actually created the view controller, pass on the state we were given
        if (_collectionController != null)
        {
            // The controller writes its own state into outState; the bundle from onCreate is only
            // a fallback for when no controller exists.
            _collectionController.onSaveInstanceState(outState);
        }
        else if (_savedState != null)
        {
            DpsLog.d(DpsLogCategory.FRAGMENT, "     using _savedState(%x)", _savedState.hashCode());
            // we need to put in the savedState we were passed
            outState.putAll(_savedState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%x - onViewStateRestored(%x)", CollectionFragment.class.getSimpleName(),
                CollectionFragment.this.hashCode(),
                savedInstanceState != null ? savedInstanceState.hashCode() : 0);

        if (_collectionController!= null)
        {
            // Restoration is skipped when no controller exists, which leaves the bundle for the
            // pass-through in onSaveInstanceState.
            _collectionController.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Uses the same monitor as the creation block and the runnable's snapshot, so callers never
     * see the controller field half-replaced.
     */
    public synchronized CollectionContext getCollectionContext()
    {
        return _collectionController.getCollectionContext();
    }

    // VIEW ACCESSOR METHODS

    public View getTransitionView()
    {
        return _transitionView;
    }

    public void setTransitionName(String name)
    {
        _transitionName = name;
    }

    public Signal<Void> getStartedSignal()
    {
        return _fragmentStartedSignal;
    }

    public Signal<Void> getResumedSignal()
    {
        return _fragmentResumedSignal;
    }

    public Signal<Void> getStoppedSignal()
    {
        return _fragmentStoppedSignal;
    }

    public Signal<Void> getDestroyedSignal()
    {
        return _fragmentDestroyedSignal;
    }

    // RUNNABLES

    private final AtomicBoolean _updateRunning = new AtomicBoolean(false);

    /**
     * Runs on the background executor: it blocks while the reference checks for an update, applies
     * a newer version and re-pins it, then hands the main thread a chance to rebuild the
     * controller.
     */
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Atomically claims the running flag; a second run that finds it already set returns
            // without touching it, so only the first run clears it.
            if (_updateRunning.getAndSet(true))
            {
                // An update is already running
                return;
            }

            CollectionViewController collectionViewController;
            // Takes a snapshot of the controller under the fragment's monitor, so the rest of the
            // run works with one controller even if the main thread replaces the field.
            synchronized (CollectionFragment.this)
            {
                collectionViewController = _collectionController;
            }

            try
            {
                if (collectionViewController == null || collectionViewController.getCollectionContext() == null)
                {
                    // Not setup yet
                    return;
                }

                // Get collection element
                CollectionElement collectionElement = collectionViewController.getCollectionContext().getCollectionElement();

                // Get the collection reference so that we can query the service for updates
                UnversionedReference<ContentElement> collectionRef = collectionElement.getUnversionedReference();

                // The next call blocks this background thread until the service answers.
                DpsLog.v(DpsLogCategory.FRAGMENT, "Checking for collection update. %s", collectionRef.getEntityId());

                // Ask the service if an update is needed
                collectionRef.checkForUpdate().waitForCompletion();

                // Becomes true only after the check above has found a newer version for this
                // element.
                if (collectionElement.canUpdate())
                {
                    // Update the reference
                    DpsLog.d(DpsLogCategory.FRAGMENT, "Collection update was found. Updating collection %s", collectionRef.getEntityId());

                    // The current version is captured before update runs, so the pin manager can
                    // compare the old and new collections.
                    FilteredCollection previousCollection = (FilteredCollection) collectionRef.getCurrent();
                    FilteredCollection newCollection = (FilteredCollection) collectionRef.getLatest();

                    collectionRef.update(true);

                    _pinManager.pinUpdatedCollectionIfNecessary(collectionElement, previousCollection, newCollection);
                }

                // Re-create the VCC on the main thread. This method won't recreate the VCC unless necessary
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted after every completed check, found or not, because this method
                        // throws unless it runs on the main thread.
                        createCollectionViewControllerIfNecessary();
                    }
                });
            }
            catch (InterruptedException e)
            {
                // Both failures are only logged; no controller rebuild is posted, and the flag is
                // still cleared in finally.
                DpsLog.e(DpsLogCategory.FRAGMENT, e, "Interrupted while waiting for update");
            }
            catch (OperationException e)
            {
                DpsLog.e(DpsLogCategory.FRAGMENT, e, "Failed to start update");
            }
            finally
            {
                // Runs on every path, including the early return, so the next resume can start a
                // fresh check.
                _updateRunning.set(false);
            }
        }
    };

    // HANDLERS

    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>()
    {
        @Override public void onDispatch(Void value)
        {
            // Margins depend on the navigation bar position and size, which can change when the
            // device is flipped.
            updateLayout();
        }
    };

    // SIGNALS

    private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal;
    /**
     * Created in the constructor once injection has supplied the factory; getters expose the
     * started, resumed, stopped and destroyed signals.
     */
    private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal;
}
