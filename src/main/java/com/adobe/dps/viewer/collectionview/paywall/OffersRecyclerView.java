package com.adobe.dps.viewer.collectionview.paywall;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.adobe.dps.viewer.collectionview.view.DpsRecyclerView;

/**
 * A RecyclerView used to show Paywall offers.  Configures itself as a
 * vertical, linear layout.
 */
public class OffersRecyclerView extends DpsRecyclerView
{

    /**
     * Sets the layout manager after the superclass constructor runs, so any layout manager named
     * in the XML attributes is replaced.
     */
    public OffersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // always use a linear layout
        setLayoutManager(new LinearLayoutManager(context));
    }

}
