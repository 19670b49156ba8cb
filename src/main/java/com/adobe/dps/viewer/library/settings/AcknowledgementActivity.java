package com.adobe.dps.viewer.library.settings;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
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
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

/**
 * Shows the acknowledgement text from a raw HTML resource. The action bar, status bar and
 * background follow the chrome customization when it supplies styles, and fall back to platform
 * defaults otherwise.
 */
public class AcknowledgementActivity extends DpsActivity {

    /**
     * Access to certain utility methods associated with obtaining information
     * about the device we are running on.
     */
    @Inject
    DeviceUtils _deviceUtils;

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

    public AcknowledgementActivity() {
        // Access our application (and the root object graph) and perform
        // injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before text_view is looked up below.
        setContentView(R.layout.activity_acknowledgement);

        // Display home activity (with icon being top-left "home") and enables
        // titles.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ChromeStyleDescriptor navBarDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);

        // With a nav bar style, a styled custom view replaces the standard title. Without one,
        // only the plain title text is set.
        if (navBarDescriptor != null)
        {
            // Removes the standard title.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // change the nav bar's color so it matches with the EA chrome
            // style.
            // Note: it is assumed the background color for the nav bar is an
            // opaque hex-based color.
            if (navBarDescriptor.backgroundColor != null)
            {
                ColorDrawable cd = new ColorDrawable(navBarDescriptor.backgroundColor);
                actionBar.setBackgroundDrawable(cd);
            }

            // custom text title:
            ChromeTextView titleText = new ChromeTextView(getBaseContext());
            titleText.setText(R.string.acknowledgements);
            titleText.setCustomStyle(navBarDescriptor, _fontUtils);

            // Add view to UI
            actionBar.setCustomView(titleText);

            // Change the image drawn for "home" action item "up" button.
            // Note: here we make the base assumption that the icon has an
            // opaque background.
            // So there is no color we provide that has any meaning in terms of
            // blending.
            Drawable upDrawable = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);

            // With no custom drawable, the default up indicator stays.
            if (upDrawable != null)
            {
                actionBar.setHomeAsUpIndicator(upDrawable);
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
                    // The window must draw system bar backgrounds for setStatusBarColor to take
                    // effect. The color call itself needs API 21 or later.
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
            actionBar.setTitle(R.string.acknowledgements);
        }

        // Lock the screen to showing either landscape left, right or portrait
        // depending on screen size.
        // Make this activity respect this orientation.
        _deviceUtils.setOrientation(this);

        // Access the settings style descriptor
        ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        // Both the descriptor and its color are needed before the window background is replaced.
        if (descriptor != null && descriptor.backgroundColor != null) {
            // change the activity background color to match the settings style
            ColorDrawable cd = new ColorDrawable(descriptor.backgroundColor);
            getWindow().setBackgroundDrawable(cd);
        }

        // Any failure while reading, decoding or setting the text is only logged, and the text
        // view keeps what the layout gave it.
        try {
            ChromeTextView textView = (ChromeTextView) findViewById(R.id.text_view);
            // Lets the TextView scroll its own content.
            textView.setMovementMethod(new ScrollingMovementMethod());
            // Registers the view so the settings style applies to it.
            _chromeCustomization.registerViews(ChromeViewType.SETTINGS, textView);

            String text;
            try (InputStream inputStream = getResources().openRawResource(R.raw.acknowledgement)) {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                // Decoded with the platform default charset.
                text = new String(buffer);
            }

            // The flag-taking fromHtml exists from API 24. FROM_HTML_MODE_LEGACY keeps the
            // behavior of the older one-argument call used below that level.
            Spanned spannedText = android.os.Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
            textView.setText(spannedText);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like back. The event still reaches super, whose result is returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
