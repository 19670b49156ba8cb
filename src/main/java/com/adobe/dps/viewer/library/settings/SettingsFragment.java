/*
 * Shows the library's preferences screen, built from an XML resource and then trimmed and wired to
 * services at runtime. The constructor injects dependencies through the application graph and
 * subscribes to storage changes. onCreate looks up each preference by its string-resource key,
 * removes entries excluded by configuration, preview mode or fixed choices, attaches listeners
 * that forward to analytics, push or a browser, and registers the preferences for chrome styling.
 * onStart styles the list dividers once, and refreshUi, run from onActivityCreated and on each
 * storage-change signal, rewrites the storage-location summary and enabled state.
 */
package com.adobe.dps.viewer.library.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.chrome.prefs.ChromeCheckBoxPreference;
import com.adobe.dps.viewer.chrome.prefs.ChromeListPreference;
import com.adobe.dps.viewer.chrome.prefs.ChromePreference;
import com.adobe.dps.viewer.chrome.prefs.ChromePreferenceCategory;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.push.PushService;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.AlertUtils;
import com.adobe.dps.viewer.utils.BackdoorUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.StorageLocation;
import com.adobe.dps.viewer.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * SettingsFragment is the preferences display for the Library.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * These fields are package-private rather than private so the injection adapter in the same
     * package can assign them; all are null until the constructor's inject call returns.
     */
    @Inject
    SettingsService _settingsService;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackdoorUtils _backdoorUtils;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    PushService _pushService;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    /**
     * The preference references below are set in onCreate by key lookup; a key absent from the XML
     * would leave one null and fail at its first use there.
     */
    private PreferenceScreen _mainPreferenceScreen = null;
    private ChromePreferenceCategory _generalPreferenceGroup = null;
    private ChromeCheckBoxPreference _analyticsEnabledPreference = null;
    private ChromeCheckBoxPreference _pushEnabledPreference = null;
    private ChromeCheckBoxPreference _meteredDownloadPreference = null;
    private Preference _storageLocationPreference = null;
    private ChromePreference _privacyPolicyPreference = null;
    private ChromePreferenceCategory _aboutPreferenceGroup = null;
    private ChromePreference _versionPreference = null;
    private ChromePreference _buildPreference = null;
    /**
     * Passed to ListView.setDividerHeight, which takes pixels, so the divider is 2 pixels thick
     * regardless of screen density.
     */
    private int DIVIDER_HEIGHT = 2; // pixel
    private ChromePreference _acknowledgementPreference = null;

    /**
     * These two are looked up only to be removed from the general group and registered for
     * styling; nothing else in this class reads them.
     */
    private ChromeListPreference _configServiceListPreference = null;
    private ChromeListPreference _publicationIdListPreference = null;

    /**
     * Guards onStart so divider styling and generic view registration happen once per fragment
     * instance, even though onStart runs each time the fragment becomes visible again.
     */
    private boolean _alreadyCustomized = false;

    public SettingsFragment() {
        // The handler is built before injection but registered only after it, because
        // _storageUtils is null until inject returns. It holds the fragment only through a weak
        // reference, so the subscription alone does not keep the fragment reachable.
        Signal.Handler<Void> storageChangedHandler = createStorageChangedHandler(new WeakReference<SettingsFragment>(this));

        // Injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _storageUtils.getStorageChangedSignal().add(storageChangedHandler);
    }

    private static Signal.Handler<Void> createStorageChangedHandler(final WeakReference<SettingsFragment> fragmentRef) {
        return new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void value) {
                // Once the fragment has been collected, get returns null and the signal is
                // ignored; a fragment that still exists but is detached is caught by refreshUi's
                // own isAdded check.
                SettingsFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.refreshUi();
                }
            }
        };
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        _backdoorUtils.loadBackdoorFile();
        _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));

        //General group.
        _generalPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_general));
        _meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_metered_download));
        _analyticsEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_track_usage));
        _pushEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_push_notification));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
        _privacyPolicyPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_privacy_policy));
        _acknowledgementPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_acknowledgement));
        // About group.
        _aboutPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_about));
        _versionPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_version));
        _buildPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_build));

        // A null or empty PrivacyPolicyUrl setting drops the entry. Otherwise the click listener
        // reads the URL again at click time, so a changed setting takes effect without recreating
        // the fragment.
        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        } else {
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Get the link to privacy policy from settings
                    String linkToPrivacyPolicy = _settingsService.getString("PrivacyPolicyUrl");
                    Uri uri = Uri.parse(linkToPrivacyPolicy);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The click is tracked as opening in the device browser before the activity
                    // starts; returning true marks the click as handled.
                    _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(intent);

                    return true;
                }
            });
        }

        _acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // In preview mode the analytics opt-in is hidden. Otherwise its checkbox starts from the
        // tracker's current opt-in state, and each toggle updates the privacy status.
        if (_settingsService.isPreview()) {
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        } else {
            _analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());
            _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(
                        Preference preference,
                        Object newValue) {
                    // Non-Boolean values are skipped, yet true is still returned, so the checkbox
                    // accepts and stores the new state in both cases.
                    if (newValue instanceof Boolean) {
                        _analyticsTracker.setPrivacyStatus((Boolean) newValue);
                    }
                    return true;
                }
            });
        }

        // Push opt-in is shown only outside preview with push enabled. For example, preview false
        // with push enabled keeps it, while preview true or push disabled removes it.
        if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        } else {
            _pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
            _pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        _pushService.setUserPushOptIn(((Boolean) newValue).booleanValue());
                    }
                    return true;
                }
            });
        }

        // Remove storage location.
        _generalPreferenceGroup.removePreference(_storageLocationPreference);

        // Remove metered download.
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        // update marketing version and client  version
        String marketingVersionNumber = _deviceUtils.getMarketingVersion();
        String versionNumber = _deviceUtils.getClientVersion();
        // The marketing version appears under the version entry and the client version under the
        // build entry.
        _versionPreference.setSummary(marketingVersionNumber);
        _buildPreference.setSummary(versionNumber);

        // Service endpoint and publication id preferences.
        _configServiceListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
        _publicationIdListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_publication_id));
        // Hide them from the settings view.
        _generalPreferenceGroup.removePreference(_configServiceListPreference);
        // These are removed only after the lookups above, because findPreference searches only
        // preferences still attached to the screen.
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // If the General pref list is empty, remove it from the main prefs view.
        if (_generalPreferenceGroup.getPreferenceCount() == 0)
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);

        // Every looked-up preference is registered, including those just removed from the screen,
        // so styling reaches them even though they are not displayed.
        _chromeCustomization.registerViews(ChromeViewType.SETTINGS,
            _privacyPolicyPreference, _acknowledgementPreference, _versionPreference, _buildPreference, _meteredDownloadPreference, _analyticsEnabledPreference,
            _pushEnabledPreference, _configServiceListPreference, _publicationIdListPreference, _generalPreferenceGroup, _aboutPreferenceGroup);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Customize the UI.
        if (!_alreadyCustomized) {
            // getView is non-null here because onStart runs after onCreateView. Dividers are
            // recoloured only when a style descriptor with a primary color exists, and the flag is
            // set either way, so a missing style is not checked again.
            _chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, getView());
            ChromeStyleDescriptor chromeStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
            if (chromeStyleDescriptor != null && chromeStyleDescriptor.primaryColor != null) {
                // android.R.id.list is the ListView in which PreferenceFragment's layout hosts the
                // preferences; enabling footer dividers also draws a line after the last row.
                ListView listView = (ListView)getView().findViewById(android.R.id.list);
                listView.setDivider(new ColorDrawable(chromeStyleDescriptor.primaryColor));
                listView.setDividerHeight(DIVIDER_HEIGHT);
                listView.setFooterDividersEnabled(true);
            }
            _alreadyCustomized = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, so refreshUi's isAdded check passes and its resource
        // lookups work; later updates come from the storage-changed signal.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Handle storage location preference chosen
        if (preference == _storageLocationPreference) {
            // Show the storage selector unless it is already shown.
            String fragmentTag = "storageSelectorFragmentTag";
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                StorageSelectorFragment newFragment = new StorageSelectorFragment();
                newFragment.show(getFragmentManager(), fragmentTag);
                // Committing at once makes the new dialog findable by its tag straight away, so a
                // quick second click does not add a second selector.
                fragmentManager.executePendingTransactions();
            }
        }
        // Returning false leaves the default click handling in place for every preference,
        // including the storage one.
        return false;
    }

    private void refreshUi() {
        // Without this guard, a signal arriving while the fragment is detached would reach
        // getResources, which throws when the fragment has no activity.
        if (isAdded()) {
            // A null location leaves both the summary and the enabled state unchanged.
            StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

            if (storageLocation != null) {
                if (storageLocation.isInternal()) { // Internal
                    _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
                } else { // External
                    if (storageLocation.canWrite()) {
                        // The external summary puts the first and second parts of the readable
                        // total size into the storage_location_external format string;
                        // getReadableFileSize is called twice on the same byte count.
                        _storageLocationPreference.setSummary(String.format(
                                getResources().getString(R.string.storage_location_external),
                                _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                                _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second));
                    } else {
                        _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
                    }
                }

                // Disable storage location management if there are no
                // external storage locations available and the selected
                // location is internal
                List<File> storageDirs = _storageUtils.getExternalStorageDirs(null);
                // Removing the singleton null drops every null entry, so a list like [null, dir]
                // counts as one directory, and the list must be mutable for this call. Example: an
                // empty result with an internal location gives 0 > 0 false and !true false, so the
                // entry is disabled. An external selection keeps it enabled even when no
                // directories are listed.
                storageDirs.removeAll(Collections.singleton(null));
                _storageLocationPreference.setEnabled(storageDirs.size() > 0 || !storageLocation.isInternal());

            }
        }
    }
}
