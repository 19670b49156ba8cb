package com.adobe.dps.viewer.library.settings;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeTextView;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.FontUtils;

import javax.inject.Inject;

/**
 * Hosts SettingsFragment and styles the action bar and status bar from the chrome customization
 * when a nav bar style exists.
 */
public class SettingsActivity extends DpsActivity
{
    /**
     * Access to the chrome customization.
     */
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Access to custom fonts.
     */
    @Inject
    FontUtils _fontUtils;

    /**
     * Access to certain utility methods associated with obtaining information
     * about the device we are running on.
     */
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Injection runs in the constructor, so the fields are ready before onCreate.
     */
    public SettingsActivity()
    {
        // Access our application (and the root object graph) and perform
        // injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // No layout is set here. The content comes from the fragment placed in
        // android.R.id.content below.
        super.onCreate(savedInstanceState);
        // Display home activity (with icon being top-left "home") and enables
        // titles.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ChromeStyleDescriptor navBarDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);

        if (navBarDescriptor != null)
        {
            // Note: it is assumed the background color for the nav bar is an
            // opaque hex-based color.
            if (navBarDescriptor.backgroundColor != null)
            {
                ColorDrawable cd = new ColorDrawable(navBarDescriptor.backgroundColor);
                actionBar.setBackgroundDrawable(cd);
            }

            // Here the custom title view and up icon depend on primaryColor as well as the
            // descriptor. Without primaryColor the standard title is shown even with a nav bar
            // style.
            if (navBarDescriptor.primaryColor != null)
            {
                // Removes the standard title.
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                ChromeTextView titleText = new ChromeTextView(getBaseContext());
                titleText.setText(R.string.menu_settings);
                titleText.setCustomStyle(navBarDescriptor, _fontUtils);
                actionBar.setCustomView(titleText);
                // Change the image drawn for "home" action item "up" button.
                // Note: here we make the base assumption that the icon has an
                // opaque background.
                // So there is no color we provide that has any meaning in terms
                // of blending.
                Drawable upDrawable = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
                if (upDrawable != null)
                {
                    actionBar.setHomeAsUpIndicator(upDrawable);
                }
            }
            else
            {
                actionBar.setTitle(R.string.menu_settings);
            }

            // Status bar styling is only reached when a nav bar style exists.
            ChromeStyleDescriptor statusBarDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);

            if (statusBarDescriptor != null)
            {
                // Note: it is assumed the background color for the status bar
                // is an opaque hex-based color.
                // Although there is some extra transparency this can control,
                // for simplicity we leave that capability
                // out at this stage.
                if (statusBarDescriptor.backgroundColor != null)
                {
                    // Consider if we need to set the status bar if the
                    // background color is
                    // not specified.
                    Window window = getWindow();
                    // The window must draw system bar backgrounds for setStatusBarColor to work,
                    // and that call needs API 21 or later.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (android.os.Build.VERSION.SDK_INT >= 21)
                    {
                        window.setStatusBarColor(statusBarDescriptor.backgroundColor);
                    }
                }
            }
        }
        else
        {
            actionBar.setTitle(R.string.menu_settings);
        }

        // Lock the screen to showing either landscape left, right or portrait
        // depending on screen size.
        // Make the settings activity respect this orientation.
        _deviceUtils.setOrientation(this);

        // Created with new, so the graph does not fill its fields on its own.
        SettingsFragment settings = new SettingsFragment();

        // Get the application and inject the global singleton objects.
        MainApplication.getApplication().getApplicationGraph().inject(settings);

        // Add settings fragment to the activity.
        // Do not add to back stack.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settings).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Handle presses on the action bar items
        switch (id)
        {
        // The up arrow behaves like back. The event still goes on to super.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

}
