/*
 * Feeds a RecyclerView from one flat list mixing account headers, publication cards and two error
 * markers. getItemViewType maps each item's class to a type from 0 to 3, and onCreateViewHolder
 * inflates a layout for that type. onBindViewHolder casts the item and the holder by the same
 * type. Tapping a card selects that publication, stores the orientation and publication id in
 * preferences, sets the entitlement project id and navigates to its collection screen. Publication
 * holders subscribe to their publication's logo-changed signal and reload the logo on the UI
 * thread when it fires.
 */
package com.adobe.dps.viewer.preflightview;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.preflight.MasterAccount;
import com.adobe.dps.viewer.model.preflight.PreflightPublication;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Marker types with no state: placing an instance in the list renders the matching error row,
     * type 2 or 3.
     */
    static class NoAccountsError {}
    static class NoProjectsError {}


    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject EntitlementService _entitlementService;

    /**
     * Stored as passed; item count, view types and binding all read this list live at each call.
     */
    private List<Object> _items;
    private Activity _context;

    public PreflightProjectsAdapter(Activity context, List<Object> items) {
        _context = context;
        _items = items;
        // Injection runs in the constructor, so the four service fields are set before any view
        // holder is bound.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These numbers must match getItemViewType. Types 2 and 3 share one error layout and
        // differ only in the text set at bind time.
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_header, parent, false);
                return new AccountViewHolder(v);
            }

            case 1: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_card, parent, false);
                return new PublicationViewHolder(v);
            }

            case 2:
            case 3: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_error, parent, false);
                return new ErrorViewHolder(v);
            }

            default: {
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object object = _items.get(position);

        // The type is recomputed from the same position, so the item cast and the holder cast
        // agree. For example, a MasterAccount gives type 0, an AccountViewHolder and a header
        // title.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 0: {
                AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
                MasterAccount account = (MasterAccount) object;
                accountViewHolder.accountView.setText(account.getTitle());
                break;
            }

            case 1: {
                PublicationViewHolder publicationViewHolder = (PublicationViewHolder) holder;
                final PreflightPublication publication = (PreflightPublication) object;

                publicationViewHolder.nameView.setText(publication.getTitle());
                // The listener is replaced on every bind and captures this position's publication,
                // so a recycled card opens the publication it currently shows.
                publicationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainApplication.setPublication(publication.getEdsPublication());

                        // Orientation is read at click time, once for the stored preference and
                        // once for the navigation argument.
                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        _entitlementService.setProjectId(publication.getId());
                        PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
                    }
                });
                // Switches the holder's logo subscription to this publication and starts loading
                // its logo if a URL is already known.
                publicationViewHolder.setPublication(publication);
                // Only publications not marked recent refresh their logo here; a new URL comes
                // back through the logo-changed signal handled in the holder.
                if(!publication.isRecent()){
                    publication.refreshLogo();
                }
                break;
            }

            case 2: {
                ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
                errorViewHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            }

            case 3: {
                ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
                errorViewHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Dispatch is by runtime class and is checked in this order; the result drives both view
        // creation and binding.
        Object object = _items.get(position);

        if (object instanceof MasterAccount) {
            return 0;
        }
        else if (object instanceof PreflightPublication) {
            return 1;
        }
        else if (object instanceof NoAccountsError) {
            return 2;
        }
        else if (object instanceof NoProjectsError) {
            return 3;
        }
        else {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
            return 0;
        }
    }



    private static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView accountView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            accountView = (TextView) itemView.findViewById(R.id.account_name);
        }
    }



    private static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.error_description);
            // Makes links inside the error text respond to taps instead of being plain text.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }



    /**
     * Not static, because it uses the adapter's _threadUtils and _context.
     */
    private class PublicationViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoView;
        public TextView nameView;
        private PreflightPublication _publication;

        /**
         * The signal may be dispatched off the UI thread, so view work is posted through
         * runOnUiThread; a null URL is ignored.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String logoUrl) {
                if (logoUrl != null) {
                    // Captures the publication at dispatch time. If the holder is rebound from A
                    // to B before the runnable runs, _publication no longer equals A and the load
                    // is skipped, so A's logo never lands on B's card.
                    final PreflightPublication publicationAtRequestTime = _publication;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_publication == publicationAtRequestTime && _publication.getLogoUrl() != null) {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };

        public PublicationViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.project_name);
            logoView = (ImageView) itemView.findViewById(R.id.project_logo);
        }

        private void setPublication(PreflightPublication publication) {
            // Remove listener from old publication entry
            if (_publication != null) {
                // Detaches from the previous publication so that a recycled holder stops reacting
                // to its old item's logo changes.
                _publication.getLogoChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;
            _publication.getLogoChangedSignal().add(_logoChangedHandler);

            // Resets to the placeholder so a recycled view does not show the previous item's logo
            // while a new load starts.
            logoView.setImageResource(R.drawable.preflight_placeholder);

            if (_publication.getLogoUrl() != null) {
                loadLogo();
            }
            else {
                // Clearing cancels any pending Glide request into this view, so an earlier load
                // cannot later overwrite the placeholder.
                Glide.clear(logoView);
            }
        }

        private void loadLogo() {
            // Glide refuses to start a load for a destroyed activity, so a signal that arrives
            // after the screen is gone is ignored.
            if (!_context.isDestroyed()) {
                // The edge auth token is sent as a request header on the logo download.
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken())
                        .build();

                // SOURCE caches the downloaded original on disk. fitCenter scales the logo to fit
                // the view, and the fade-in animation plays when the image arrives.
                Glide.with(_context).load(new GlideUrl(_publication.getLogoUrl(), headers)).fitCenter().animate(R.anim.abc_fade_in).placeholder(R.drawable.preflight_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(logoView);
            }
        }
    }
}
