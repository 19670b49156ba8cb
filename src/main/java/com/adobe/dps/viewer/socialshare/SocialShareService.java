/*
 * Builds the text, email and link payloads for sharing a content element and assembles the Android
 * share chooser that offers them. getShareIntent asks the package manager for activities that
 * accept plain-text ACTION_SEND and gives each one an explicit intent whose text comes from the
 * generic, Facebook, Twitter or email helpers; every payload that carries a link gets it from
 * getCompleteSocialShareUrl. sendAnalytics maps a chosen component to a channel label and reports
 * it through ArticleEvents, while getShareIntent reports directly on older platforms where the
 * choice cannot be observed. The service keeps no state beyond its two injected helpers.
 */
package com.adobe.dps.viewer.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {

    @Inject public SocialShareService(){}

    @Inject DeviceUtils _deviceUtils;
    @Inject ArticleEvents _articleEvents;

    /**
     * Returns the element's sharing URL and adds viewer and channel query parameters only when it
     * contains the ssp marker checked below. A null sharing URL becomes an empty string, so the
     * result is never null. Example: a marked URL U from a collection that is not sideloaded,
     * whose latest version href is H, shared on channel Twitter, yields U +
     * "&viewRef=H&channel=Twitter"; for a sideloaded collection the viewRef part is dropped.
     */
    public String getCompleteSocialShareUrl(ContentElement contentElement, CollectionElement collectionElement, String channel) {
        String url = contentElement.getSocialSharingUrl();
        if (url == null) {
            url = "";
        }

        if (url.contains("adobe.com/ssp")) {
            String viewerLatestVersionHref = collectionElement.getCollection().getLatestVersionHref();
            // Sideloaded collections never get a viewRef, even when a latest version href exists.
            if (collectionElement.getCollection().isSideloaded()) {
                viewerLatestVersionHref = null;
            }
            if (viewerLatestVersionHref != null) {
                url += "&viewRef=" + viewerLatestVersionHref;
            }
            // A null or empty channel adds nothing, so callers may pass either.
            if (channel != null && !channel.isEmpty()) {
                url += "&channel=" + channel;
            }
        }

        // Decode the url if Whatsapp is shared
        try {
            // The channel can be a share activity's class name, because getShareIntent passes
            // info.activityInfo.name, and that is how the WhatsApp contact picker is recognised
            // here; its URL is percent-decoded, so a "%20" in it becomes a space.
            if (channel != null && channel.equals("com.whatsapp.ContactPicker")) {
                url = java.net.URLDecoder.decode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Unable to decode completeSocialShareUrl to share with Whatsapp");
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Joins title and complete URL with one space. getShareIntent passes the target activity's
     * class name as the channel, so for marked URLs that name ends up in the channel parameter.
     */
    public String getGenericText(ContentElement contentElement, CollectionElement collectionElement, String channel) {
        String title = contentElement.getTitle();
        String completeUrl = getCompleteSocialShareUrl(contentElement, collectionElement, channel);
        return title + " " + completeUrl;
    }

    public String getFacebookText(ContentElement contentElement, CollectionElement collectionElement){
        // Facebook gets only the URL, with no title in front.
        return getCompleteSocialShareUrl(contentElement, collectionElement, "Facebook");
    }

    public String getTwitterText(ContentElement contentElement, CollectionElement collectionElement) {
        String shareText = contentElement.getTitle();

        String shortTitle = contentElement.getShortTitle();
        // Titles of up to 116 characters are used unchanged. Longer ones fall back to the short
        // title, and any text that is still too long is cut to 115 characters plus an ellipsis,
        // which gives 116 characters before the space and the URL. Example: a 130-character title
        // with an empty short title becomes its first 115 characters followed by the ellipsis.
        if (shareText.length() > 116) {
            if (shortTitle.isEmpty()) {
                shareText = shareText.substring(0, 115);
                shareText += "\u2026";
            }
            else if (shortTitle.length() > 116) {
                shareText = shortTitle.substring(0, 115);
                shareText += "\u2026";
            }
            else {
                shareText = shortTitle;
            }
        }

        String completeUrl = getCompleteSocialShareUrl(contentElement, collectionElement, "Twitter");

        return shareText + " " + completeUrl;
    }

    public String getEmailSubject(ContentElement contentElement) {
        return contentElement.getTitle();
    }

    /**
     * Picks the email body: the article text for Article elements, else the abstract, else the
     * short abstract, else an empty string, so the result is never null.
     */
    public String getArticleText(ContentElement contentElement) {
        String body = null;
        if (contentElement instanceof Article) {
            body = ((Article) contentElement).getArticleText();
        }

        // Backups:
        if (body == null) {
            if (contentElement.getAbstract() != null){
                body = contentElement.getAbstract();
            }
            else if (contentElement.getShortAbstract() != null){
                body = contentElement.getShortAbstract();
            }
            else {
                body = "";
            }
        }

        return body;
    }

    /**
     * Maps the chosen component's package to a channel label, reports it through trackSocialShare
     * and returns it. When the component, collection element, package name or class name is null,
     * nothing is tracked and "unknown" is returned. Packages not listed below are reported under
     * their raw package name.
     */
    public String sendAnalytics(ComponentName componentName, CollectionElement collectionElement) {

        String appName = "unknown";

        if (componentName != null && collectionElement != null) {

            // Retrieving the app name
            String packageName = componentName.getPackageName();
            String className = componentName.getClassName();

            if (packageName != null && className != null) {

                if (packageName.equals("com.facebook.katana")) {
                    appName = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    appName = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    appName = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    appName = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    appName = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) {

                    // The Drive package covers two targets that are told apart by activity class;
                    // any other Drive activity is still tracked, with the label left as "unknown".
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        appName = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        appName = "GoogleDrive";
                    }

                } else if (packageName.equals("com.tencent.mm")) {
                    appName = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    appName = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    appName = "TencentWeibo";
                } else {
                    appName = packageName;
                }

                // Analytics
                _articleEvents.trackSocialShare(collectionElement, appName);

            }

        }

        return appName;
    }

    /**
     * Builds an HTML body of a leading break, the bold title paragraph, the article text
     * paragraph, the bare share link, a "--" separator and a localised shared-via line naming the
     * app. It then parses that body into a Spanned for the Gmail intent.
     */
    public Spanned getEmailText(ContentElement contentElement, CollectionElement collectionElement, Resources res) {

        String title = "<p><b>" + contentElement.getTitle() + "</b></p>";
        String body = "<p>" + getArticleText(contentElement) + "</p>";

        String link = getCompleteSocialShareUrl(contentElement, collectionElement, "Mail");

        // The shared_via resource is a format pattern that receives the application label.
        String sharedVia = "<p>" + String.format(res.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";

        String wholeThing = "<br>" + title + body + link + "<p>--</p>" + sharedVia;

        // API 24 added the flags overload; FROM_HTML_MODE_LEGACY keeps the parsing of the older
        // single-argument call used below.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(wholeThing, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml(wholeThing);
        }

    }

    /**
     * Returns a chooser over the plain-text share targets, each with an explicit intent whose text
     * suits its app. When the package manager finds no such activity, the analytics broadcast
     * intent built first is returned as it is, without a chooser.
     */
    public Intent getShareIntent(Context context, CollectionElement collectionElement, String originFragment) {
        final PackageManager packageManager = context.getPackageManager();
        Resources res = context.getResources();
        ContentElement contentElement = collectionElement.getContentElement();
        // This broadcast is keyed by originFragment and limited to the app's own package. Wrapped
        // in a PendingIntent, its IntentSender is what the platform fires when the user picks a
        // target on API 22 and later.
        Intent sendIntent = new Intent("social.analytics." + originFragment);
        sendIntent.setPackage(MainApplication.getAppContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, sendIntent, 0);
        IntentSender chooserIntentSender = pendingIntent.getIntentSender();

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(sharingIntent, 0);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        if (!resolveInfo.isEmpty()){
            for (ResolveInfo info : resolveInfo){
                Boolean isSpecificShareNeeded = false;
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("text/plain");
                // Every target starts with the title-plus-URL text and uses its activity class
                // name as the channel; the branches below replace that text for known apps.
                String fullUrl = getGenericText(contentElement, collectionElement, info.activityInfo.name);

                targetedShare.putExtra(Intent.EXTRA_TEXT, fullUrl);
                targetedShare.setPackage(info.activityInfo.packageName);
                targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);

                if (targetedShare.getPackage().equals("com.facebook.katana")){
                    targetedShare.putExtra(Intent.EXTRA_TEXT, getFacebookText(contentElement, collectionElement));
                    isSpecificShareNeeded = true;
                }
                else if (targetedShare.getPackage().equals("com.twitter.android")){
                    targetedShare.putExtra(Intent.EXTRA_TEXT, getTwitterText(contentElement, collectionElement));

                    if (info.activityInfo.name.contains("DMActivity")) {
                        // Twitter's direct message activity is wrapped in a LabeledIntent so the
                        // chooser shows it as "Direct Message" with the resolved icon.
                        targetedShare = new LabeledIntent(targetedShare, info.activityInfo.packageName, "Direct Message", info.icon);
                    }

                    isSpecificShareNeeded = true;
                }
                else if (targetedShare.getPackage().equals("com.pinterest")){
                    targetedShare.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "Pinterest"));
                    isSpecificShareNeeded = true;
                }
                else if (targetedShare.getPackage().equals("com.google.android.apps.plus")){
                    targetedShare.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "GooglePlus"));
                    isSpecificShareNeeded = true;
                }
                else if (targetedShare.getPackage().equals("com.google.android.gm")){
                    // Gmail gets an HTML type, the title as subject and the Spanned email body as
                    // its text.
                    targetedShare.setType("text/html");
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(contentElement));
                    targetedShare.putExtra(Intent.EXTRA_TEXT, getEmailText(contentElement, collectionElement, res));
                    isSpecificShareNeeded = true;
                }
                else if (targetedShare.getPackage().equals("com.google.android.apps.docs") && info.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")){
                    String message = getCompleteSocialShareUrl(contentElement, collectionElement, "CopyToPasteboard");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, message);
                    isSpecificShareNeeded = true;
                }

                // Because each tailored intent is inserted at index 0, tailored intents end up in
                // reverse query order among themselves. The last element, taken for the chooser
                // below, is therefore an untailored one whenever any exists.
                if (isSpecificShareNeeded) {
                    // Specifically modified intents go to the front of the list
                    targetedShareIntents.add(0, targetedShare);
                }
                else {
                    targetedShareIntents.add(targetedShare);
                }

            }

            // Use Chooser intent with an IntentSender on Android 5.1+ to send analytics to sender
            if (Build.VERSION.SDK_INT >= 22) {
                // The last intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS. The IntentSender makes the platform send the broadcast
                // with the chosen component attached, so the share can be tracked after the pick.
                sendIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), res.getString(R.string.chooser_title), chooserIntentSender);
            }
            else {
                sendIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), res.getString(R.string.chooser_title));
                // Sending analytics without knowing where the share goes
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }

            sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
        }

        return sendIntent;

    }

}
