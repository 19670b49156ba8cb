/*
 * Holds the list of preflight master accounts, which is loaded from local storage at construction
 * and refreshed from the permissions endpoint on a background thread. refreshAccounts fetches,
 * sorts and filters the accounts and hands them to setAccounts, which copies over cached logo
 * data, replaces the stored rows and persists the new set. refreshAccounts then dispatches the
 * refreshed-list signal with whatever list is current. isPublicationViewPermitted checks ids
 * against that list, and showRevokeAccessPrompt shows a blocking dialog that clears remembered
 * preferences and routes the user through PreflightNavigator.
 */
package com.adobe.dps.viewer.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.preflight.MasterAccount;
import com.adobe.dps.viewer.model.preflight.PreflightPublication;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.AmasParser;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel {

    @Inject
    BackgroundExecutor _executor;

    /**
     * Static, so PreflightModel$$StaticInjection sets it, not per-instance injection. The
     * constructor dereferences it, so that injection must run before any PreflightModel is
     * created.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AmasParser _amasParser;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Volatile because the background refresh writes it through setAccounts while callers on other
     * threads read it. Null means no accounts are known.
     */
    private volatile List<MasterAccount> _accounts = null;
    /**
     * True while a refresh is in flight. refreshAccounts sets it with compareAndSet, and the
     * background task clears it after dispatching, so overlapping calls collapse into one request.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    /**
     * The dialog and the activity it was built for are kept as a pair so that a repeat prompt on
     * the same activity reuses the dialog. Both are cleared when OK is pressed.
     */
    private AlertDialog _alertDialog = null;
    private Activity _activity = null;

    public PreflightModel() {
        // The graph must fill the fields before _entityFactory is read two lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    public void refreshAccounts() {
        // Only a caller that finds no refresh running goes ahead. A call made during a refresh
        // returns at once and learns the result from the same signal dispatch.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            // The access token is read on the calling thread, before the task is queued, and is
            // sent as a bearer token.
            final String token = AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = _httpUtils.createRequestBuilder()
                                .url(_settingsService.getAuthEndpoint() + "/permissions")
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("x-dps-api-key", "YOUR_DPS_API_KEY")
                                .build();
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();

                        ResponseBody body = response.body();
                        try {
                            if (response.isSuccessful()) {
                                ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());
                                if (accounts != null) {
                                    // sort publications; non-admins only keep publications with a producer permission
                                    for (MasterAccount account : accounts) {
                                        List<PreflightPublication> publications = account.getPublications();
                                        Collections.sort(publications);
                                        // master_admin accounts keep every publication. Other
                                        // accounts drop any publication whose permissions share
                                        // none of the nine producer permissions. For example, a
                                        // publication with only producer_preview stays, and one
                                        // with no producer_ entry is removed.
                                        if (!account.getPermissions().contains("master_admin")) {
                                            Iterator<PreflightPublication> it = publications.iterator();
                                            List<String> producerPermissions = Arrays.asList("producer_content_add",
                                                    "producer_content_delete", "producer_content_view",
                                                    "producer_content_publish", "producer_preview",
                                                    "producer_layout_add", "producer_layout_delete",
                                                    "producer_layout_view", "producer_layout_publish");

                                            while(it.hasNext()) {
                                                List<String> pubPermissions = it.next().getPermissions();
                                                if (Collections.disjoint(pubPermissions, producerPermissions)) {
                                                    it.remove();
                                                }
                                            }
                                        }
                                    }
                                }
                                // Also runs when the parser returns null, which clears the stored
                                // accounts.
                                setAccounts(accounts);
                            } else {
                                // Only a 404 clears the accounts. Any other failure code leaves
                                // the current list unchanged, as a caught exception does.
                                if (response.code() == 404) {
                                    setAccounts(null);
                                }
                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        } finally {
                            // The body is closed whether parsing succeeded or threw, before any
                            // exception reaches the outer catch.
                            if (body != null) {
                                body.close();
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    }

                    try {
                        // Reached after a success, a failed response or a caught exception alike,
                        // so listeners get the list as it now stands, which may be null or
                        // unchanged.
                        _accountsListRefreshed.dispatch(_accounts);
                    } finally {
                        // Clearing the flag in finally keeps a listener that throws from blocking
                        // every later refresh.
                        _hasCalledForAmasPermission.set(false);
                    }
                }
            });
        }
    }

    public boolean isPublicationViewPermitted(String id) {
        // With no id or no known accounts, nothing is permitted. Otherwise the id is compared with
        // every publication of every account in turn.
        if (id == null || _accounts == null || _accounts.isEmpty()) {
            return false;
        }
        for (MasterAccount account : _accounts) {
            for (PreflightPublication pub : account.getPublications()) {
                if (pub.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showRevokeAccessPrompt(Activity activity) {
        // A dialog already built for this same activity is shown again only if it is hidden. A
        // different activity, or no dialog yet, gets a new one.
        if (_alertDialog != null && Objects.equals(_activity, activity)) {
            if (!_alertDialog.isShowing())
                _alertDialog.show();
        } else {
            _activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // clear MRU
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);
                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                        PreflightNavigator.goToLoginActivity(_activity);
                    } else {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                    // Clearing both makes the next prompt build a new dialog.
                    _alertDialog = null;
                    _activity = null;
                }
            });
            // Not cancelable, so the dialog ends only through OK. That handler clears the stored
            // publication and orientation and sends the user on.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        }
    }

    public void clearAccounts() {
        setAccounts(null);
    }

    /**
     * synchronized so that a background refresh and a clearAccounts call cannot interleave the
     * logo copy, the table clear and the assignment.
     */
    private synchronized void setAccounts(List<MasterAccount> accounts) {
        if (accounts != null) {
            // Don't operate on the original copy in the event set
            accounts = new ArrayList<>(accounts);
        }

        // Runs only when both the old and new lists exist. Each publication id is mapped to its
        // old logo URL and edge auth token, kept only when both are non-null. A new publication
        // with the same id gets that pair through setLogo; for example, if the old p1 had a URL
        // and token, the freshly parsed p1 receives the same pair.
        if (accounts != null && _accounts != null) {
            // Carry logo URLs and tokens over from the current accounts to the new set by publication id
            Map<String, Pair<String, String>> logoURLsByPubId = new HashMap<>();
            for (MasterAccount account : _accounts) {
                for (PreflightPublication publication : account.getPublications()) {
                    String logoUrl = publication.getLogoUrl();
                    String logoAuthToken = publication.getLogoEdgeAuthToken();
                    if (logoUrl != null && logoAuthToken != null) {
                        logoURLsByPubId.put(publication.getId(), new Pair<>(logoUrl, logoAuthToken));
                    }
                }
            }
            for (MasterAccount account : accounts) {
                for (PreflightPublication publication : account.getPublications()) {
                    Pair<String, String> logoInfo = logoURLsByPubId.get(publication.getId());
                    if (logoInfo != null) {
                        publication.setLogo(logoInfo.first, logoInfo.second);
                    }
                }
            }
        }

        // Stored MasterAccount rows are removed before the new list is assigned and persisted. A
        // null list therefore leaves the table empty, and a new list replaces the old rows. A
        // SQLException is logged, and the update continues.
        try {
            if (MasterAccount.getDao().isTableExists())
                _persistenceManager.clearTable(MasterAccount.class);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        _accounts = accounts;
        persistAccounts();
    }

    /**
     * Queues a background save for each account in the current list; with a null list nothing is
     * written.
     */
    public void persistAccounts() {
        if (_accounts != null) {
            for (MasterAccount account : _accounts) {
                account.backgroundPersist();
            }
        }
    }
}
