package com.adobe.dps.viewer.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.utils.UriUtils;

import java.util.List;

/**
 * Rows are the profile, then one per option, then the legal section. The count is options + 2, so
 * 3 options give 5 rows.
 */
public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

    // The current context
    private final Context _context;
    // The list of drawer options that will be shown. Holds a pair <String, Uri> for each option
    private final List<Pair<String, Uri>> _dataset;

    /**
     * A simple ViewHolder for the profile option
     */
    public static class ProfileViewHolder extends ViewHolder {
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View v) {
            super(v);
            ImageView _profilePicture = v.findViewById(R.id.drawer_profile_picture);
            _profileName = v.findViewById(R.id.drawer_profile_name);
            _profileEmail = v.findViewById(R.id.drawer_profile_email);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView _textView;

        public ViewHolder(View v) {
            super(v);
            _textView = v.findViewById(R.id.option_text);
        }
    }

    public PreflightDrawerAdapter(List<Pair<String, Uri>> dataSet, Context context) {
        _dataset = dataSet;
        _context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first. With no options there are 2 rows: 0 is the profile and 1 is
        // the legal section.
        if (position == 0) { // First layout will be the profile
            return R.layout.drawer_preflight_profile_item;
        } else if (position == getItemCount() - 1) { // Last layout will be the legal section
            return R.layout.drawer_preflight_legal_item;
        }
        // Rest of the layouts will be the menu items
        return R.layout.drawer_preflight_menu_item;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout resource id itself, so it can be inflated directly.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        // Depending on the layout we have to access different ViewElements
        if (viewType == R.layout.drawer_preflight_profile_item) {
            LinearLayout profileLayout = v.findViewById(R.id.drawer_profile_layout);
            // The holder wraps the inner layout, not the inflated root, so clicks attach to that
            // inner view.
            return new ProfileViewHolder(profileLayout);
        } else {
            RelativeLayout optionLayout = v.findViewById(R.id.option_layout);
            return new ViewHolder(optionLayout);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);
        if (viewType == R.layout.drawer_preflight_profile_item) {
            // Profile data will be shown

            final ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            // The profile is read at bind time and assumes a signed-in user. onStart detaches this
            // adapter when the user is not authenticated.
            final AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
            profileViewHolder._profileName.setText(profile.getDisplayName());
            profileViewHolder._profileEmail.setText(profile.getEmail());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity or this cast fails. The drawer activity
                    // passes itself.
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });
            updateProfilePicture();

        } else if (viewType == R.layout.drawer_preflight_legal_item) {
            // Nothing to bind for the legal section

        } else if (viewType == R.layout.drawer_preflight_menu_item) {
            // Menu items

            // All items are one level shifted since the profile is the first
            holder._textView.setText(_dataset.get(position - 1).first);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time, and position - 1 maps the row back to
                    // its option in _dataset.
                    UriUtils.handleUri(null, null, _dataset.get(position-1).second, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        //+2 items for profile and legal
        return _dataset.size() + 2;
    }

    /**
     * Updates the profile image. Currently does nothing.
     */
    private void updateProfilePicture() {
    }
}
