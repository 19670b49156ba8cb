/*
 * Represents one publication of a master account and is stored by Java serialization inside the
 * account's row. Only the id, title, name, href, permissions, logo url and logo token go into the
 * stream. The constructor and readObject both call init, which injects dependencies and rebuilds
 * the logo signal, the flags and the logo-refresh task. refreshLogo runs that task on the network
 * executor, and setLogo tells subscribers about a new logo. getEdsPublication looks up the
 * matching unversioned publication once, and creates an entity if none is found.
 */
package com.adobe.dps.viewer.model.preflight;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
    private static final long serialVersionUID = 1L;

    @Inject
    static SignalFactory _signalFactory;
    @Inject
    NetworkExecutor _netExecutor;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;

    private SignalFactory.SignalImpl<String> _logoChanged = null;

    private String _id;
    private String _title;
    private String _logoUrl;
    private String _logoEdgeAuthToken;
    private String _name;
    private String _href;
    private ArrayList<String> _permissions = null;
    private AtomicBoolean _isRecent = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
    private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);

    private Runnable _updateLogoUrlRunnable;

    private UnversionedReference<Publication> _edsPublication = null;

    public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
        _id = id;
        _title = title;
        _name = name;
        // With no href given, the path comes from the id: for example, id "p1" gives
        // "/publication/p1".
        if (href != null) {
            _href = href;
        } else {
            _href = "/publication/" + id;
        }
        _permissions = permissions;

        // Must come before the next line, because _settingsService is set only by the injection
        // inside init.
        init();

        // The segment query is added once, here, and the result is serialized, so readObject does
        // not append it again.
        _href += "?deviceSegment=" + _settingsService.getSegmentName();
    }

    private void init() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _logoChanged = _signalFactory.createSignal();

        // Deserialization skips field initializers, so after readObject these flags would be null
        // without these assignments.
        _isRecent = new AtomicBoolean(false);
        _hasLoadedEdsPublication = new AtomicBoolean(false);
        _isLogoUrlUpdating = new AtomicBoolean(false);

        _updateLogoUrlRunnable = new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    Request request = _httpUtils.createRequestBuilder()
                            .url(_settingsService.getDeliveryEndpoint() + "/publication/" + _id + "/logo")
                            .build();
                    // Redirects are turned off on a copy of the shared client so that the redirect
                    // response, with its Location header, comes back.
                    OkHttpClient httpClient = _httpUtils.getHttpClient().newBuilder()
                            .followRedirects(false)
                            .build();
                    response = httpClient.newCall(request).execute();
                    if (response.isRedirect()) {
                        String newUrlLoc = response.header("Location");
                        // Only a Location that has a query is used. The part before the last "?"
                        // becomes the url, and the edgeAuthToken parameter becomes the token: for
                        // example, "a/l.png?edgeAuthToken=t" gives "a/l.png" and "t". A response
                        // that is not a redirect changes nothing.
                        if (newUrlLoc != null && newUrlLoc.lastIndexOf("?") >= 0) {
                            String newUrl = newUrlLoc.substring(0, newUrlLoc.lastIndexOf("?"));

                            String newToken = HttpUrl.parse(newUrlLoc).queryParameter("edgeAuthToken");
                            setLogo(newUrl, newToken);
                        } else {
                            DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
                        }
                    }
                } catch (IOException e) {
                    DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
                } finally {
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }

                    // This runs on every outcome: it frees refreshLogo to schedule again and marks
                    // the publication recent even when the check failed.
                    _isLogoUrlUpdating.set(false);
                    _isRecent.set(true);
                }
            }
        };
    }

    /**
     * The leading long is read and ignored by readObject, and the field order here must match
     * readObject.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        o.writeLong(serialVersionUID);
        o.writeObject(_id);
        o.writeObject(_title);
        o.writeObject(_name);
        o.writeObject(_href);
        o.writeObject(_permissions);
        o.writeObject(_logoUrl);
        o.writeObject(_logoEdgeAuthToken);
    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.readLong();
        _id = (String) o.readObject();
        _title = (String) o.readObject();
        _name = (String) o.readObject();
        _href = (String) o.readObject();
        _permissions = (ArrayList<String>) o.readObject();

        // If the url is read but the token read throws, the url is kept and the token stays null.
        try {
            _logoUrl = (String) o.readObject();
            _logoEdgeAuthToken = (String) o.readObject();
        } catch (Exception e) {
            // the logo fields are optional in the stream
        }

        // Rebuilds the injected fields, the signal and the refresh task, none of which are in the
        // stream.
        init();
    }

    @Override
    public int compareTo(PreflightPublication pub) {
        return _title.compareToIgnoreCase(pub._title);
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getLogoUrl() {
        return _logoUrl;
    }

    public void setLogo(String imageUrl, String imageEdgeAuthToken) {
        // Objects.equals is null-safe, so a null url or token that differs still triggers an update
        if (!Objects.equals(_logoUrl, imageUrl) || !Objects.equals(_logoEdgeAuthToken, imageEdgeAuthToken)) {
            _logoUrl = imageUrl;
            _logoEdgeAuthToken = imageEdgeAuthToken;
            // Setting the same url and token again dispatches nothing.
            _logoChanged.dispatch(_logoUrl);
        }
    }

    public String getLogoEdgeAuthToken() {
        return _logoEdgeAuthToken;
    }

    public ArrayList<String> getPermissions() {
        return _permissions;
    }

    public Signal<String> getLogoChangedSignal() {
        return _logoChanged;
    }

    public boolean isRecent() {
        return _isRecent.get();
    }

    public UnversionedReference<Publication> getEdsPublication() {
        // The flag is flipped under its own monitor, so the lookup runs at most once per instance.
        // Later calls return the stored reference without querying again.
        synchronized (_hasLoadedEdsPublication) {
            if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
                // The database key is the id with a "urn:" prefix: for example, "p1" becomes
                // "urn:p1".
                String urn = "urn:" + _id;
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    try {
                        _edsPublication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(urn);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                    }
                }

                // Covers both a missing row and a failed query by building an entity from the id
                // and href and persisting it in the background.
                if (_edsPublication == null) {
                    Entity entity = _entityFactory.createPublication(_id, _href);
                    entity.backgroundPersist();

                    _edsPublication = entity.getPublication();
                }
            }
        }
        return _edsPublication;
    }

    public void refreshLogo() {
        // Only the caller that flips the flag from false to true schedules the task, so at most
        // one logo check is pending at a time.
        boolean isUpdating = _isLogoUrlUpdating.compareAndSet(false, true);
        if (isUpdating) {
            _netExecutor.execute(_updateLogoUrlRunnable);
        }
    }
}
