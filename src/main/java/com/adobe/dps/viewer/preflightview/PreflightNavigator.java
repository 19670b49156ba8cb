/*
 * Starts the preflight screens and the collection screen from a given activity, always without a
 * transition animation. Each goTo method picks a set of NavigationDetails. launchActivity turns
 * those into intent flags and, after starting the new activity, finishes the launching one if
 * asked. goToCollectionActivity builds its own intent because it also passes the publication id
 * and orientation.
 */
package com.adobe.dps.viewer.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.adobe.dps.viewer.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {
    /**
     * Each value is one effect applied by launchActivity: finish the launcher, finish it and
     * remove its task, or add the clear-top, new-task or launch-adjacent flag.
     */
    public enum NavigationDetails {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK,
        ADJACENT
    }

    private static void launchActivity(Activity launchingActivity, Class<?> activityClass, NavigationDetails... navigationDetails) {
        Context context = launchingActivity.getApplicationContext();
        Intent intent = new Intent(context, activityClass);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        List<NavigationDetails> details = Arrays.asList(navigationDetails);

        // Each detail is tested with contains, so their order does not matter. For example,
        // goToLoginActivity passes CLEAR_TOP and FINISH, which gives NO_ANIMATION plus CLEAR_TOP
        // and then finish().
        if (details.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (details.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // ADJACENT is silently dropped below API 24.
        if (details.contains(NavigationDetails.ADJACENT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        launchingActivity.startActivity(intent);

        // The launcher is finished only after startActivity. FINISH_AND_REMOVE_TASK falls back to
        // plain finish below API 21.
        if (details.contains(NavigationDetails.FINISH) || details.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // API 21+ for finishAndRemoveTask
            if (details.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                launchingActivity.finishAndRemoveTask();
            } else {
                launchingActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity launchingActivity) {
        launchActivity(launchingActivity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity launchingActivity) {
        // goToCollectionActivity starts the collection screen in its own task. Leaving it
        // therefore opens the drawer in a new task and removes the collection task, and in
        // multi-window mode it also asks for the adjacent window.
        if (launchingActivity instanceof CollectionActivity) {
            // remove the task of the CollectionActivity when leaving it
            // API 24 for launching adjacent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && launchingActivity.isInMultiWindowMode()) {
                launchActivity(launchingActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.NEW_TASK, NavigationDetails.FINISH_AND_REMOVE_TASK, NavigationDetails.ADJACENT);
            } else {
                launchActivity(launchingActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.NEW_TASK, NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        }
        else {
            launchActivity(launchingActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    /**
     * No details are passed, so the calling activity stays on the back stack beneath the profile
     * screen.
     */
    public static void goToProfileActivity(Activity launchingActivity) {
        launchActivity(launchingActivity, PreflightProfileActivity.class);
    }

    public static void goToCollectionActivity(Activity launchingActivity, String publicationId, String orientation) {
        Intent intent = new Intent(launchingActivity, CollectionActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // API 24 for launching adjacent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The adjacent flag is paired with NEW_TASK, which is always added below.
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The publication key matches the preference key cleared by the revoke-access prompt; the
        // orientation goes under the extra the collection screen reads (DeviceUtils.setOrientation).
        intent.putExtra("PreflightPublication", publicationId);
        intent.putExtra("initialOrientation", orientation);

        launchingActivity.startActivity(intent);
    }
}
