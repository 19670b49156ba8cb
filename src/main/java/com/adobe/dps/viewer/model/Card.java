package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.joins.CollectionElement;

/**
 * One collection element shown on a browse page: the element, its card template and the cell of
 * the {@link CardMatrix} where the card's top left corner was placed.
 */
public class Card
{
    private final CollectionElement _collectionElement;

    /** Set by {@link CardMatrix#add}; null until the card is placed. */
    private CardMatrix.MatrixIndex _location = null;

    public Card(final CollectionElement collectionElement)
    {
        _collectionElement = collectionElement;
    }

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }

    public ContentElement getContentElement()
    {
        return _collectionElement.getContentElement();
    }

    public CardTemplate getTemplate()
    {
        return _collectionElement.getCardTemplate();
    }

    public CardMatrix.MatrixIndex getLocation()
    {
        return _location;
    }

    void setLocation(final CardMatrix.MatrixIndex location)
    {
        _location = location;
    }

    @Override
    public String toString()
    {
        return "[Card " + _collectionElement + " at " + _location + "]";
    }
}
