/*
 * Binds one drawer row: it sets the row's text for its item type, a click handler that forwards
 * the item to the hosting activity, and a highlight taken from the shared Selector. The adapter
 * creates each holder and calls bindMenuItem whenever it binds a position. Holders built with the
 * View constructor have no DrawerMenuItemView, so for them select and deselect only change the
 * flag.
 */
package com.adobe.dps.viewer.collectionview.drawer;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.DrawerMenuItemView;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder {
    private CollectionActivity _activity;
    private Selector<CollectionElement> _selector;
    private DrawerMenuItem _menuItem;
    private boolean _isSelected = false;
    private DrawerMenuItemView _itemView;
    private Runnable _navTo;

    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = null;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public DrawerItemHolder(DrawerMenuItemView itemView, Selector<CollectionElement> selector,
            CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = itemView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;

        // A new Runnable is made on each bind, and it reads _menuItem when it runs, so a recycled
        // holder reports the item it was last bound to.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is posted to the view's message queue rather than handled inline, so
                // the activity sees it after the current touch event finishes.
                itemView.post(_navTo);
            }
        });

        switch (menuItem.type) {
            case COLLECTION_ELEMENT: {
                CollectionElement elem = (CollectionElement) menuItem.extra;
                // A null element leaves the row's previous text and highlight as they were.
                if (elem != null) {
                    ((TextView) itemView).setText(getContentElementText(elem.getContentElement()));
                    // The highlight follows the Selector at bind time; the adapter's
                    // updateSelection triggers a full rebind to move it.
                    if (_selector.isSelected(elem)) {
                        select();
                    } else {
                        deselect();
                    }
                }
                break;
            }
            case SIGN_IN: {
                if (((AuthenticationModel) menuItem.extra).isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                } else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            }
            case SETTINGS: {
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            }
            case TEST_ACTIVITY: {
                ((TextView) itemView).setText("Test Activity");
                deselect();
                break;
            }
            case MY_PROJECTS: {
                deselect();
                break;
            }
            // Types not handled above, such as DIVIDER and BRANDING_IMAGE, are made non-clickable
            // after the listener has been set.
            default: {
                itemView.setClickable(false);
                break;
            }
        }
    }

    /**
     * Falls back from short title to title to a per-type resource string. For example, an empty
     * short title with the title "News" gives "News"; an element of another type with neither
     * title gives "".
     */
    private String getContentElementText(ContentElement elem) {
        if (elem.getShortTitle() != null && !elem.getShortTitle().isEmpty()) {
            return elem.getShortTitle();
        } else if (elem.getTitle() != null && !elem.getTitle().isEmpty()) {
            return elem.getTitle();
        } else if (elem instanceof Article) {
            return itemView.getResources().getText(R.string.menu_article_fallback).toString();
        } else if (elem instanceof Collection) {
            return itemView.getResources().getText(R.string.menu_collection_fallback).toString();
        }
        return "";
    }

    /**
     * Repeat calls do nothing, so the color is only applied when the state actually changes.
     */
    public void select() {
        if (_isSelected) {
            return;
        }
        _isSelected = true;
        if (_itemView != null) {
            int selectedColor = ContextCompat.getColor(itemView.getContext(), R.color.menu_selected_item_background);
            _itemView.setSelectedWithDefault(selectedColor);
        }
    }

    public void deselect() {
        if (!_isSelected) {
            return;
        }
        _isSelected = false;
        if (_itemView != null) {
            // Restores menu_background as the unselected color.
            int selectedColor = ContextCompat.getColor(itemView.getContext(), R.color.menu_background);
            _itemView.setDeselectedWithDefault(selectedColor);
        }
    }
}
