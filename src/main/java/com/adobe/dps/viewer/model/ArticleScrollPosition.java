package com.adobe.dps.viewer.model;

import android.annotation.SuppressLint;

/**
 * Position inside an article. It takes one of three forms:
 * <ul>
 * <li>a requested position, {@code (tilePos, isPercentage)}: either a page index plus the fraction
 * of that page (-1 meaning the last page) or a percentage (0 to 100) of the whole article. Its
 * pixel offset is not known yet, so it carries {@link ScrollPositionOptions#FORCE_RECALCULATE_PIXELOFFSET}
 * and the views work out the offset from the fraction;</li>
 * <li>a scrolled position of a paged or fixed-layout article: the pixel offset along the article
 * and the first, last and focused visible page;</li>
 * <li>a scrolled position of an HTML article: the unscaled pixel offset and the scale factor.</li>
 * </ul>
 */
public class ArticleScrollPosition extends ScrollPosition
{
    private static final long serialVersionUID = 305L;

    public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

    public enum ScrollPositionOptions
    {
        NONE, FORCE_RECALCULATE_PIXELOFFSET
    }

    private int _pixelOffset = 0;

    /** NaN when the position was not taken from a scaled view. */
    private float _scaleFactor = Float.NaN;

    private int _firstIndex = 0;

    private int _lastIndex = 0;

    private int _focusIndex = 0;

    /** The fraction of the focused page, or the percentage of the article. */
    private double _fractionOffset = 0;

    private boolean _isPercentage = false;

    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ArticleScrollPosition(final double tilePos, final boolean isPercentage)
    {
        _isPercentage = isPercentage;
        _options = ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET;
        if (isPercentage)
        {
            _fractionOffset = tilePos;
        }
        else
        {
            // -1 (the last page) stays -1 with no fraction.
            _focusIndex = (int) Math.floor(tilePos);
            _fractionOffset = tilePos - _focusIndex;
            _firstIndex = _focusIndex;
            _lastIndex = _focusIndex;
        }
    }

    public ArticleScrollPosition(final int pixelOffset, final int firstIndex, final int lastIndex, final int focusIndex)
    {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public ArticleScrollPosition(final int pixelOffset, final float scaleFactor)
    {
        _pixelOffset = pixelOffset;
        _scaleFactor = scaleFactor;
    }

    public int getPixelOffset()
    {
        return _pixelOffset;
    }

    public float getScaleFactor()
    {
        return _scaleFactor;
    }

    public int getFirstIndex()
    {
        return _firstIndex;
    }

    public int getLastIndex()
    {
        return _lastIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    public double getFractionOffset()
    {
        return _fractionOffset;
    }

    public boolean isPercentage()
    {
        return _isPercentage;
    }

    public ScrollPositionOptions getOptions()
    {
        return _options;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof ArticleScrollPosition))
        {
            return false;
        }
        final ArticleScrollPosition o = (ArticleScrollPosition) other;
        return _pixelOffset == o._pixelOffset
                && Float.compare(_scaleFactor, o._scaleFactor) == 0
                && _firstIndex == o._firstIndex
                && _lastIndex == o._lastIndex
                && _focusIndex == o._focusIndex
                && Double.compare(_fractionOffset, o._fractionOffset) == 0
                && _isPercentage == o._isPercentage
                && _options == o._options;
    }

    @Override
    public int hashCode()
    {
        int result = _pixelOffset;
        result = 31 * result + _focusIndex;
        result = 31 * result + _firstIndex;
        result = 31 * result + _lastIndex;
        return result;
    }

    /**
     * The visible pages run from the first to the last index and include the focused one.
     */
    @Override
    public boolean isValid()
    {
        return _firstIndex <= _focusIndex && _focusIndex <= _lastIndex;
    }

    /**
     * Same visible pages: the first and last index match.
     */
    @Override
    public boolean equalsIntervalIndexWindow(final ScrollPosition other)
    {
        return (other instanceof ArticleScrollPosition)
                && _firstIndex == ((ArticleScrollPosition) other)._firstIndex
                && _lastIndex == ((ArticleScrollPosition) other)._lastIndex;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        return String.format("%s: Pixel offset: %d, Scale: %f, First: %d, Last: %d, Focus: %d, Fraction: %f, Percentage: %b, Options: %s",
                ArticleScrollPosition.class.getSimpleName(), _pixelOffset, _scaleFactor, _firstIndex, _lastIndex,
                _focusIndex, _fractionOffset, _isPercentage, _options);
    }
}
