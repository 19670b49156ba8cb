/*
 * Activity that hosts an InAppBrowserFragment in a layout container and colours the window
 * background and status bar from the injected chrome settings. The constructor injects fields from
 * MainApplication's object graph, so the application must have finished building that graph before
 * this activity is created. On a fresh start onCreate adds a new fragment under the tag
 * "browser_fragment". After recreation it takes back the fragment reference that
 * onSaveInstanceState stored under the same key, and it adds a new fragment only when nothing
 * comes back.
 */
package com.adobe.dps.viewer;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.webview.InAppBrowserFragment;

import dagger.ObjectGraph;

import javax.inject.Inject;

public class InAppBrowserActivity extends DpsActivity {
    @Inject ChromeCustomization _chromeCustomization;
    private Fragment _fragment = null;

    /**
     * Injection runs here, before onCreate, so _chromeCustomization is already set when
     * customizeChrome reads it; if MainApplication.init has not run, the graph is null and this
     * call fails.
     */
    public InAppBrowserActivity() {
        MainApplication application = MainApplication.getApplication();
        ObjectGraph graph = application.getApplicationGraph();
        graph.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        if (savedInstanceState == null) {
            addFragment();
        } else {
            // The key must match the one used in onSaveInstanceState; a null result falls through
            // to adding a fresh fragment.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if (_fragment == null) {
                addFragment();
            }
        }
        customizeChrome();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        _fragment = new InAppBrowserFragment();
        // A retained fragment keeps the same object across configuration changes instead of being
        // destroyed with the activity.
        _fragment.setRetainInstance(true);
        // The tag lets the fragment manager find this fragment again later.
        transaction.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
        transaction.commit();
    }

    private void customizeChrome() {
        // If the descriptor or its colour is null, the window keeps its default background.
        ChromeStyleDescriptor loadingDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
        if (loadingDescriptor != null) {
            Integer backgroundColor = loadingDescriptor.backgroundColor;
            if (backgroundColor != null) {
                ColorDrawable bgColor = new ColorDrawable(backgroundColor);
                getWindow().setBackgroundDrawable(bgColor);
            }
        }

        ChromeStyleDescriptor statusBarDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if (statusBarDescriptor != null) {
            if (statusBarDescriptor.backgroundColor != null) {
                // Color the status bar
                Window window = getWindow();
                // This flag must be set for the window to draw the status bar colour itself.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int apiLevel = android.os.Build.VERSION.SDK_INT;
                // setStatusBarColor exists only from API 21 on; on older devices the flag is still
                // added but no colour is set.
                if (apiLevel >= 21) {
                    window.setStatusBarColor(statusBarDescriptor.backgroundColor.intValue());
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no fragment reference is held, nothing is saved, so after recreation getFragment
        // returns null and onCreate adds a new fragment.
        if (_fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
