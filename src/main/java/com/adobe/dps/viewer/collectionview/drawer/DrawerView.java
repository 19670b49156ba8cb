/*
 * Hosts the drawer's vertical RecyclerView list and connects it to a DrawerAdapter built from
 * injected services. The constructor fills the injected fields from the application graph. The
 * list and its layout manager exist only after init() finds R.id.drawer_list among the children,
 * so init must run before setCollectionContext, scrollToSelectedItem or the drawer-state methods
 * can act. While layout suppression is on, onLayout skips positioning the children. The
 * drawer-state methods save and restore the layout manager's scroll position as a Parcelable.
 */
package com.adobe.dps.viewer.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Main view element that represents the drawer.
 */
public class DrawerView
        extends LinearLayout
{
    /**
     * These fields are package-private so the generated adapter in this package can assign them
     * directly.
     */
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject AuthenticationModel _authModel;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject EntitlementHelper _entitlementHelper;

    RecyclerView _list;
    LinearLayoutManager _layoutManager;
    private Context _context;

    private boolean _suppressLayout = false;

    public DrawerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The stored context is later handed to the DrawerAdapter. The graph injection that
        // follows sets every @Inject field before init() reads them.
        _context = context;
        // Inject All the things!
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init()
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", hashCode());
        
        // The child layout must already be in place here, or the list is not found.
        _list = (RecyclerView)findViewById(R.id.drawer_list);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);
        DrawerAdapter drawerAdapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor, _chromeCustomization, _entitlementHelper);
        _list.setAdapter(drawerAdapter);
    }

    public void setCollectionContext(CollectionContext context)
    {
        if(getDrawerAdapter() != null) {
            getDrawerAdapter().setCollectionContext(context);
        } else {
            // Before init() there is no adapter to receive the context, so the call is logged and
            // dropped.
            DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // While suppressed, children keep their previous positions even if the view's bounds
        // change.
        if(!_suppressLayout) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void scrollToSelectedItem()
    {
        if(getDrawerAdapter() != null) {
            int index = getDrawerAdapter().getSelectedIndex();
            if(index != -1) {
                DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", hashCode(), index);
                // Both positions come from fully visible items only.
                int firstItem = _layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItem = _layoutManager.findLastCompletelyVisibleItemPosition();
                // For example, with items 10 to 16 fully visible and the selection at 5,
                // centerOffset is 3 and the scroll target is max(2, 0) = 2. This brings the
                // selection into view without jumping to the very top.
                if(index < firstItem) {
                    int itemsVisible = lastItem - firstItem;
                    int centerOffset = itemsVisible / 2;
                    int scrollTo = Math.max(index - centerOffset, 0);
                    _layoutManager.scrollToPosition(scrollTo);
                }
                else if(index > lastItem) {
                    int itemsVisible = lastItem - firstItem;
                    int centerOffset = itemsVisible / 2;
                    // For example, with items 0 to 6 visible, the selection at 30 and 32 items,
                    // the target is min(33, 31) = 31. The clamp keeps the target at or below the
                    // last index.
                    int scrollTo = Math.min(index + centerOffset, getDrawerAdapter().getItemCount() -1);
                    _layoutManager.scrollToPosition(scrollTo);
                }
            }
        }
    }

    public DrawerAdapter getDrawerAdapter()
    {
        // the list only exists once init() has run
        if(_list == null) {
            return null;
        }
        // The cast holds because init() installs a DrawerAdapter as the list's adapter.
        return (DrawerAdapter)_list.getAdapter();
    }

    public void setSuppressLayout(boolean value)
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", hashCode(), value);
        _suppressLayout = value;
    }

    public Parcelable getDrawerState()
    {
        // Depends on init() having created _layoutManager.
        return _layoutManager.onSaveInstanceState();
    }

    public void setDrawerState(Parcelable state)
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x setDrawerState", hashCode());
        _layoutManager.onRestoreInstanceState(state);
    }
}
