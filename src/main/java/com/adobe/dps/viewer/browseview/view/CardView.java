package com.adobe.dps.viewer.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.DistilledCardTemplate;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CardView extends ViewGroup {

    protected CollectionElement _parentCollectionElement = null;
    protected CollectionContext _collectionContext = null;
    protected Card _card;

    protected Context _context;

    protected DistilledCardTemplate _distilledTemplate = null;

    /**
     * Volatile so a listener set on one thread is seen by whichever thread calls
     * setDownloadComplete.
     */
    private volatile CardViewListener _cardViewListener = null;

    /**
     * Since a CardView may be recycled for a Card with unloaded content, maintain a flag which
     * maintains if content has finished downloading.
     */
    private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);

    public CardView(Context context) {
        super(context);
        this._context = context;
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
    }

    public void setParentCollectionElement(CollectionElement parentCollectionElement) {
        this._parentCollectionElement = parentCollectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        this._collectionContext = collectionContext;
    }

    public void setCard(Card card) {
        // Only switching to a different card clears the download flag; setting the same card again
        // keeps it.
        if (card != this._card) {
            this.setDownloadComplete(false);
        }
        this._card = card;
    }

    public Card getCard() {
        return this._card;
    }

    public abstract void setDistilledTemplate(DistilledCardTemplate distilledTemplate);

    public void setCardViewListener(CardViewListener listener) {
        this._cardViewListener = listener;
    }

    /**
     * Set the download related flags, given a certain content type.
     * @param isComplete whether download has complete
     */
    protected void setDownloadComplete(final boolean isComplete) {
        // If the state has changed, take action (notify listeners)
        if (_isDownloadDone.compareAndSet(!isComplete, isComplete)) {
            // compareAndSet succeeds only when the flag actually flips. Repeated calls with the
            // same value neither log nor notify, and the listener hears only the change to true.
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", this.hashCode(), isComplete);
            if (this._cardViewListener != null && isComplete) {
                this._cardViewListener.onDownloadDone();
            }
        }
    }

    /**
     * Checks that, if there was any background content download necessary, CardView has finished downloading
     */
    public boolean isDownloadDone() {
        return _isDownloadDone.get();
    }

    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        // _distilledTemplate must be set before the first draw. Borders are drawn only once the
        // template has been distilled.
        if (_distilledTemplate.initialized) {
            final int w = this.getMeasuredWidth();
            final int h = this.getMeasuredHeight();

            // Add borders on top of the card view contents
            Paint p = new Paint();

            // right border
            p.setColor(_distilledTemplate.borderRight.color);
            // Each border is drawn inward from its edge. For example, w = 200 with stroke 2 fills
            // x from 198 to 200. Top and bottom are drawn last, so they cover the corners.
            canvas.drawRect(w - _distilledTemplate.borderRight.stroke, 0, w, h, p);

            // left border
            p.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, h, p);

            // bottom border
            p.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, h - _distilledTemplate.borderBottom.stroke, w, h, p);

            // top border
            p.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, w, _distilledTemplate.borderTop.stroke, p);
        }
    }

    public interface CardViewListener {
        /**
         * Background download of content has completed
         */
        void onDownloadDone();
    }

}
