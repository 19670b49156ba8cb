/*
 * The Preflight home screen: a navigation drawer of legal links, a toolbar whose hamburger button
 * opens it, and a PreflightProjectsFragment in the main container. onCreate builds three (label,
 * Uri) pairs from string resources and hands them to PreflightDrawerAdapter, which adds a profile
 * row before them and a legal row after. onStart reopens a publication stored in
 * PreferencesService, then checks sign-in: when signed out it detaches the drawer adapter and
 * opens the login screen, and when signed in again it reattaches it. The graph injection in the
 * constructor sets _preferencesService before any lifecycle method reads it.
 */
package com.adobe.dps.viewer.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Activity which holds a drawer and {@link PreflightProjectsFragment} fragment.
 */
public class PreflightDrawerActivity extends DpsActivity {

    private DrawerLayout _drawerLayout;
    private RecyclerView _drawerList;
    /**
     * Label and Uri per link; the adapter shows entry i at list position i + 1 because the profile
     * row takes position 0, so three entries give five rows.
     */
    private List<Pair<String, Uri>> _drawerOptions;
    private PreflightDrawerAdapter _drawerAdapter;
    private Toolbar _toolbar;
    private TextView _title;
    private ActionBarDrawerToggle _drawerToggle;

    @Inject
    PreferencesService _preferencesService;

    public PreflightDrawerActivity() {
        // Injects here rather than in onCreate, so the application graph must already exist when
        // the system creates this activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);

        _drawerLayout = findViewById(R.id.drawer_layout);
        _drawerList = findViewById(R.id.left_drawer);
        // Drawer options
        _drawerOptions = new ArrayList<>();
        // The order of these adds is the order of the links in the drawer.
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));
        // The drawer list's size does not depend on its contents, so RecyclerView can skip
        // re-measuring it on item changes.
        _drawerList.setHasFixedSize(true);
        _drawerList.setLayoutManager(new LinearLayoutManager(this));
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);
        // Toolbar with hamburger menu button
        _toolbar = findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);
        // Shows the home button, which the drawer toggle below turns into the hamburger icon; the
        // built-in title is hidden in favour of the custom _title view.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        _title = findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // The two string resources are the open and close descriptions the toggle supplies for
        // accessibility.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.openDrawer, R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle listens to drawer slides so its icon follows the drawer's open and closed
        // state.
        _drawerLayout.setDrawerListener(_drawerToggle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        PreflightProjectsFragment projectsFragment = new PreflightProjectsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container; the tag allows later lookup
        // with findFragmentByTag.
        fragmentTransaction.replace(R.id.preflight_fragment_container, projectsFragment, "projects_fragment_tag");
        fragmentTransaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Open the stored publication, if any
        String publicationToView = _preferencesService.getString("PreflightPublication");
        // A null value means no publication is stored; PreflightLoginActivity writes null here on
        // logout, so after logging out this step is skipped.
        if (publicationToView != null) {
            PreflightNavigator.goToCollectionActivity(this, publicationToView, _preferencesService.getString("PreflightOrientation"));
        }
        // Make sure we are authenticated
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            // With no adapter the drawer shows no rows, including the profile row that reads the
            // signed-in user's name and email.
            _drawerList.setAdapter(null);
            // Show the login page if we are not authenticated
            PreflightNavigator.goToLoginActivity(this);
        } else if (_drawerList.getAdapter() == null) {
            // Reattaches the adapter removed on an earlier signed-out start, such as after
            // returning from the login screen.
            _drawerList.setAdapter(_drawerAdapter);
        }
        // Rebinds every row so the profile row shows the user who is signed in now.
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its icon for the new configuration.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it leave the
        // activity.
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            super.onBackPressed();
        }
    }
}
