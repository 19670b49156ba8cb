/*
 * Scroll position in a collection: left, right and focus indices into a list of viewable elements,
 * plus the focused element's name. The full constructor needs the chunk and the list. The
 * name-only constructor leaves the indices at 0 and the chunk and list null, so element lookups
 * then give null or -1. Equality and hashCode are built around the focus name, and custom
 * serialization writes only that name. A deserialized position therefore has indices 0 and no
 * chunk or list.
 */
package com.adobe.dps.viewer.model;

import android.annotation.SuppressLint;

import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CollectionScrollPosition extends ScrollPosition
{
    /**
     * writeObject writes this into the stream and readObject skips it without checking it.
     */
    private static final long serialVersionUID = 304L;

    private ISignalingPagedChunk _chunk;

    // left, right, and focus indices relative to the viewable elements list
    private int _focusIndex = 0;

    private String _focusEntityName = null;

    private int _leftIndex = 0;

    private int _rightIndex = 0;

    /**
     * Held by reference, not copied. It is null after the name-only constructor or after
     * deserialization.
     */
    private List<CollectionElement> _viewableElements;

    public CollectionScrollPosition(final int leftIndex, final int rightIndex,
            final int focusIndex, final String focusEntityName, final ISignalingPagedChunk chunk,
            final List<CollectionElement> viewableElements)
    {
        // The full constructor rejects partial data, but it does not check the order of the
        // indices; isValid does that.
        if (chunk == null)
        {
            throw new IllegalArgumentException(
                    "Chunk must not be null. If we don't know the full position, use the other constructor.");
        }

        if (viewableElements == null)
        {
            throw new IllegalArgumentException(
                    "Viewable elements must not be null. If we don't know the full position, use the other constructor.");
        }

        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    /**
     * For a position known only by name. The name may be null.
     */
    public CollectionScrollPosition(String focusEntityName)
    {
        this._focusEntityName = focusEntityName;
    }

    public int getLeftIndex()
    {
        return _leftIndex;
    }

    public int getRightIndex()
    {
        return _rightIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    public String getFocusEntityName()
    {
        return _focusEntityName;
    }

    public CollectionElement getFocusElement()
    {
        return getElementAtViewableIndex(_focusIndex);
    }

    /**
     * Checked against the bounds. With 3 viewable elements, indices 0 to 2 return elements, while
     * 3 or -1 return null. Any index returns null when there is no list.
     */
    public CollectionElement getElementAtViewableIndex(int index)
    {
        if (_viewableElements != null && index >= 0 && index < _viewableElements.size())
        {
            return _viewableElements.get(index);
        }
        else
        {
            return null;
        }
    }

    public ISignalingPagedChunk getChunk()
    {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements()
    {
        return _viewableElements;
    }

    /**
     * Scans in order and compares the name of each element's content element. It returns the first
     * match, so elements named a, b, c give 1 for "b" and -1 for "z".
     */
    public int getViewablePosition(String elementName)
    {
        if (elementName == null || _viewableElements == null)
        {
            return -1;
        }

        int position = 0;
        for (CollectionElement collectionElement : _viewableElements)
        {
            if (elementName.equals(collectionElement.getContentElement().getName()))
            {
                return position;
            }
            position++;
        }

        return -1;
    }

    /**
     * Besides the chunk, the viewable list is ignored too. Two name-only positions with the same
     * name are equal, and the names are compared in a null-safe way.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        CollectionScrollPosition otherPosition =
                (other instanceof CollectionScrollPosition) ? (CollectionScrollPosition) other
                        : null;

        // chunk values are not compared, as they aren't used to compute hashCode.
        return otherPosition != null
                && otherPosition._leftIndex == _leftIndex
                && otherPosition._rightIndex == _rightIndex
                && otherPosition._focusIndex == _focusIndex
                && (otherPosition._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName
                        .equals(otherPosition._focusEntityName)));
    }

    /**
     * Like equals, but the focus index is ignored. (0, 4, focus 1, "x") and (0, 4, focus 3, "x")
     * match here but are not equal.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition other)
    {
        return (other instanceof CollectionScrollPosition)
                && _leftIndex == ((CollectionScrollPosition) other)._leftIndex
                && _rightIndex == ((CollectionScrollPosition) other)._rightIndex
                && (((CollectionScrollPosition) other)._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName
                        .equals(((CollectionScrollPosition) other)._focusEntityName)));
    }

    @Override
    public boolean isValid()
    {
        // For example, left 2, focus 3, right 5 is valid, and focus 6 is not. Name-only and
        // deserialized positions are 0, 0, 0, so they are valid.
        return (_leftIndex <= _focusIndex && _focusIndex <= _rightIndex);
    }

    /**
     * Equal positions always have equal names, so this stays consistent with equals. A null name
     * hashes to -1.
     */
    @Override
    public int hashCode()
    {
        // we use the (suspect) assumption that entityName is the unique key for
        // a collection element, and the index scheme is implied.
        return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
    }

    /**
     * A null name is written as an empty string, because writeUTF cannot take null.
     */
    private void writeObject(ObjectOutputStream os) throws IOException
    {
        os.writeLong(serialVersionUID);
        // write out data for this class
        os.writeUTF(_focusEntityName == null ? "" : _focusEntityName);

        // don't store the cached viewable elements or the chunk. The other
        // variables store associations to these objects.
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        // read in the object where it was written.
        is.readLong();
        // Maps the empty string back to null, so both null and "" come back as null.
        this._focusEntityName = is.readUTF();
        if (Strings.isNullOrEmpty(_focusEntityName))
        {
            _focusEntityName = null;
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s",
                CollectionScrollPosition.class.getSimpleName(), _leftIndex, _rightIndex, _focusIndex,
                _focusEntityName);
    }
}
