/*
 * A test screen that hosts three fragments behind action bar tabs. Each tab's TabListener creates
 * its fragment the first time the tab is selected, then attaches or detaches it as the selection
 * changes, so an unselected fragment keeps its state. The selected tab index is saved in the
 * instance state bundle under "tab" and selected again when the activity is recreated.
 */
package com.adobe.dps.viewer.placeholder;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.dps.viewer.utils.DpsActivity;

public class TestActivity extends DpsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden and paints the window dark gray behind the tab content.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setBackgroundColor(Color.DKGRAY);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Uses tab navigation with the title hidden, so the bar shows only the tabs.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        actionBar.addTab(actionBar.newTab()
                .setText("Sdcard")
                .setTabListener(new TabListener(this, "sdcard", SdcardBrowserFragment.class)));
        actionBar.addTab(actionBar.newTab()
                .setText("Settings")
                .setTabListener(new TabListener(this, "settings", TestSettingsFragment.class)));
        actionBar.addTab(actionBar.newTab()
                .setText("DpsDownloadTask")
                .setTabListener(new TabListener(this, "DpsDownloadTask", TestDpsDownloadTaskFragment.class)));

        // The first tab added is already selected, so this only matters on recreation; it restores
        // the saved index and falls back to 0.
        if (savedInstanceState != null)
        {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            ActionBar ab = getSupportActionBar();
            if (ab != null)
            {
                // This index is read back in onCreate.
                outState.putInt("tab", ab.getSelectedNavigationIndex());
            }
        }
    }

    /**
     * Drives one tab's fragment through the transaction the action bar passes to each callback.
     * The first time, it adds the fragment under android.R.id.content with the tab's tag; after
     * that it attaches or detaches it.
     */
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener
    {
        /**
         * Stays null until the tab is first selected, unless the fragment manager restored a
         * fragment with this tag.
         */
        private Fragment _fragment;
        private final AppCompatActivity _activity;
        private final String _tag;
        private final Class<T> _class;
        private final Bundle _args;

        public TabListener(AppCompatActivity activity, String tag, Class<T> cls)
        {
            this(activity, tag, cls, null);
        }

        public TabListener(AppCompatActivity activity, String tag, Class<T> cls, Bundle args)
        {
            _activity = activity;
            _tag = tag;
            _class = cls;
            _args = args;

            // After recreation the fragment manager may already hold this tab's fragment.
            // Detaching it here keeps every tab hidden until onTabSelected attaches the selected
            // one, so two tab fragments never show at once.
            _fragment = _activity.getSupportFragmentManager().findFragmentByTag(_tag);
            if (_fragment != null && !_fragment.isDetached())
            {
                FragmentTransaction ft = _activity.getSupportFragmentManager().beginTransaction();
                ft.detach(_fragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            if (_fragment == null)
            {
                // Built by class name with the optional args; every tab created in onCreate passes
                // null args.
                _fragment = Fragment.instantiate(_activity, _class.getName(), _args);
                ft.add(android.R.id.content, _fragment, _tag);
            }
            else
            {
                ft.attach(_fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            if (_fragment != null)
            {
                ft.detach(_fragment);
            }
        }

        /**
         * Tapping the tab that is already shown does nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {

        }
    }
}
