package com.adobe.dps.viewer.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps an estimate of reserved content memory across one memory pass. Signals for low memory, out
 * of memory and invalidated windows are always posted to the UI thread.
 */
@Singleton
public class MemoryManager
{
    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject BitmapUtils _bitmapUtils;
    @Inject PreferencesService _preferencesService;

    /**
     * Static, so one listener acts on the shared WindowLocation constants. Turning accessibility
     * on disables every window but IN_VIEW, and turning it off enables them again.
     */
    private static final AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener()
    {
        @Override
        public void onAccessibilityStateChanged(boolean enabled)
        {
            for (final WindowLocation windowLocation : WindowLocation.values())
            {
                if (windowLocation != WindowLocation.IN_VIEW)
                    windowLocation.setEnabled(!enabled);
            }
        }
    };

    /**
     * All three limits are in bytes. getMaxMemory is scaled by 1024 * 1024, so it is taken as
     * megabytes.
     */
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private final int _maxInUseMemory;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;

    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;

    /**
     * Holds bitmaps only to keep them reachable while low memory is simulated.
     */
    private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();

    /**
     * Content that has already reported out of memory. Only onLifecycleWindowsInvalidated clears
     * it.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;
    private final SignalFactory.SignalImpl<Void> _lowMemorySignal;

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final Runnable _lowMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _lowMemorySignal.dispatch(null);
        }
    };

    private final Runnable _outOfMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _outOfMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // The constructor reads _deviceUtils below, so the fields must be injected here. Injection
        // after construction would come too late.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
        _lowMemorySignal = signalFactory.createSignal();

        // For example, 256 MB gives 268,435,456 bytes, a 40% reserve of 107,374,182 and an 80%
        // in-use limit of 214,748,364.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int) (_maxDeviceMemory * 0.4f);
        _maxInUseMemory = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);

        final AccessibilityManager accessibilityManager = _deviceUtils.getAccessibilityManager();

        if (accessibilityManager != null)
        {
            accessibilityManager.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
            // The listener only fires on changes, so the current state is applied once here.
            _accessibilityStateChangeListener.onAccessibilityStateChanged(accessibilityManager.isEnabled());
        }
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    public Signal<Void> getOutOfMemorySignal()
    {
        return _outOfMemorySignal;
    }

    public Signal<Void> getLowMemorySignal()
    {
        return _lowMemorySignal;
    }

    /**
     * Indicates that the MemoryManager is about to go through a memory pass. This should be called prior to a memory
     * pass to ensure values are properly reset before using addContent().
     */
    public synchronized void startMemoryPass()
    {
        // Passes cannot overlap. Each startMemoryPass must be followed by endMemoryPass before the
        // next one starts.
        if (_memoryUpdateActive)
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        _reservedMemory = 0;
        _inViewContentCanFit = true;

        _memoryUpdateActive = true;
    }

    /**
     * Notifies the manager that this content item has been updated to a new state. The boolean return code indicates whether the maximum
     * reserved memory has been exceeded.
     *
     * @param content The content that is being updated
     * @param windowLocation The current window location for this content
     * @param state The new state of the content
     *
     * @return <code>true</code> indicates that there is additional space for additional windows; <code>false</code> indicates that no additional content should be put into memory
     */
    public boolean addContent(final IContent content, final WindowLocation windowLocation, final IContentLifecycle.LifecycleState state)
    {
        // Once an IN_VIEW item has overflowed the reserve, only IN_VIEW items may be added until
        // the next startMemoryPass.
        if (!_inViewContentCanFit && state != IContentLifecycle.LifecycleState.IN_VIEW)
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");

        final int contentMemory = content.getMemoryEstimate(state);

        _reservedMemory += contentMemory;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, state, content.getClass().getSimpleName(), contentMemory);

        // The test is strictly greater, so reaching the limit exactly still returns true. With a
        // limit of 100, adding 40 then 60 returns true, and adding 1 more returns false.
        if (_reservedMemory > _maxReservedMemory)
        {
            if (state == IContentLifecycle.LifecycleState.IN_VIEW)
                _inViewContentCanFit = false;

            return false;
        }

        return true;
    }

    /**
     * Notifies the manager that content has been removed, subtracting its memory estimate from the
     * reserved memory.
     *
     * @param content The content that is being removed
     * @param windowLocation The current window location for this content at the time it was removed
     * @param state The state of the content at the time of removal
     */
    public void removeContent(final IContent content, final WindowLocation windowLocation, final IContentLifecycle.LifecycleState state)
    {
        final int contentMemory = content.getMemoryEstimate(state);

        // The estimate is recomputed from state. A state different from the one used when adding
        // leaves _reservedMemory off by the difference, and nothing keeps it from going negative.
        _reservedMemory -= contentMemory;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, state, content.getClass().getSimpleName(), contentMemory);
    }

    /**
     * When the content lifecycle update is complete, lets remove temporary values and flags used
     * by the manager.
     */
    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;

        // This checks actual process usage against _maxInUseMemory, not the reserved estimate
        // built during the pass.
        if (isLowMemory())
        {
            // If the current memory usage has reached the limit, then dispatch a low memory signal.
            DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
            _threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
        }
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    /**
     * This method will return <code>true</code> if the current memory used reaches or exceeds the maximum.
     *
     * @return <code>true</code> the memory manager is in a low memory state; <code>false</code> otherwise
     */
    public boolean isLowMemory()
    {
        return (_deviceUtils.getCurrentMemoryUsage() >= _maxInUseMemory);
    }

    /**
     * An out of memory exception occurred; lets try and recover the application.
     *
     * @param contentThatErrored The content which produces an out of memory error
     * @param lifecycleState The lifecycle the content was in at the time of the error
     */
    public synchronized void onOutOfMemory(final Object contentThatErrored, final IContentLifecycle.LifecycleState lifecycleState)
    {
        // If we've already received an out of memory for this object, let the window size decrease fix the problem
        if (_outOfMemoryContent.contains(contentThatErrored))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, contentThatErrored);
            return;
        }

        // Recorded before deciding, so any later error from the same object returns early until
        // the windows are invalidated.
        _outOfMemoryContent.add(contentThatErrored);

        // Only update the window sizes once
        if (!_loadWindowsDecreased)
        {
            // Stays set until onLifecycleWindowsInvalidated. Until then, later errors can only
            // schedule IN_VIEW retries.
            _loadWindowsDecreased = true;

            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, contentThatErrored);

            // Move every window other than IN_VIEW to the OUTSIDE lifecycle state
            for (final WindowLocation windowLocation : WindowLocation.values())
            {
                if (windowLocation != WindowLocation.IN_VIEW)
                    windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
            }

            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
        }
        // If the IN_VIEW object received the error, lets try again in a few seconds
        else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, contentThatErrored.getClass().getSimpleName(), 3 * 1000);
            // Each object is recorded once, so a retry is only scheduled for a distinct IN_VIEW
            // object.
            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 3 * 1000, true);
        }
        else
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, contentThatErrored);
        }
    }

    public synchronized void onLifecycleWindowsInvalidated()
    {
        for (final WindowLocation windowLocation : WindowLocation.values())
        {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        // Clearing both means the next out-of-memory error shrinks the windows again.
        _outOfMemoryContent.clear();

        DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }

    public void simulateLowMemoryCondition(boolean lowMemoryOn)
    {
        if (lowMemoryOn)
        {
            // Fills the gap up to the in-use limit with 500x500 ARGB_8888 bitmaps, about 1,000,000
            // bytes each at 4 bytes per pixel. A 3,500,000-byte gap allocates 4 bitmaps and
            // overshoots slightly. If usage is already at or over the limit, nothing is allocated.
            int simulateLowMemory = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();

            final Bitmap.Config config = Bitmap.Config.ARGB_8888;
            final int estimatedBitmapSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(500, 500, config);

            while (simulateLowMemory > 0)
            {
                _simulateLowMemoryList.add(Bitmap.createBitmap(500, 500, config));
                simulateLowMemory -= estimatedBitmapSize;
            }
        }
        else
        {
            // This only drops the references. The bitmaps are freed when garbage collected.
            _simulateLowMemoryList.clear();
        }
    }
}
