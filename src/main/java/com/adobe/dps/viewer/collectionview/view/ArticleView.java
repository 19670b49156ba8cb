package com.adobe.dps.viewer.collectionview.view;

import android.app.Activity;

/**
 * The entity view of an article. Its article controller adds the content view of the current
 * article content controller to it, and removes it again when the content is replaced.
 */
public class ArticleView extends EntityView {

    public ArticleView(Activity activity) {
        super(activity);
    }
}
