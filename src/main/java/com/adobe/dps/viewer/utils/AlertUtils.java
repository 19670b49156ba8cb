/*
 * Creates alert dialogs styled with the chrome settings descriptor and attached to whichever
 * activity MainApplication reports as current. Its dependencies arrive by field injection.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.chrome.ChromeAlertDialog;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{

    @Inject
    public AlertUtils()
    {
    }

    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * Logs an error and returns null when there is no current activity, so callers must check the
     * result before using it. Otherwise the dialog gets the SETTINGS style descriptor and the
     * injected FontUtils.
     */
    public ChromeAlertDialog createAlertBuilder()
    {
        if(MainApplication.getCurrentActivity()!= null)
        {
            ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
            ChromeAlertDialog alertDialog = new ChromeAlertDialog(MainApplication.getCurrentActivity(),descriptor,_fontUtils);
            return  alertDialog;
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            return null;
        }
    }

}
