package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The grid of a browse page: {@code width} cells per row and as many rows as the placed cards
 * need. A card covers its template's width by height cells (a width of -1 is the whole row);
 * every covered cell refers to the card. Cards are numbered in the order they were added, which is
 * the order of the browse page's adapter positions.
 * <p>
 * Cards hold live CollectionElements, so only the width is written when the Collection is
 * persisted. A stored matrix reads back as null, and the Collection then builds a new one from
 * its leading chunk.
 * <p>
 * Access is synchronized on the matrix, the same monitor the Collection holds while it fills it.
 * The hash code is the identity one: distilled card templates are cached per matrix instance.
 */
public class CardMatrix implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int _width;

    /** Cards in the order they were added. */
    private transient List<Card> _cards = new ArrayList<Card>();

    /** Rows of cells; a null cell is empty. */
    private transient List<Card[]> _rows = new ArrayList<Card[]>();

    /** Where the layout algorithm starts looking for a free cell. */
    private transient MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);

    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal = new SignalFactory.SignalImpl<Integer>();

    /**
     * A cell of the matrix.
     */
    public static class MatrixIndex implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public int row;
        public int column;

        public MatrixIndex(final int row, final int column)
        {
            this.row = row;
            this.column = column;
        }

        @Override
        public String toString()
        {
            return "(" + row + ", " + column + ")";
        }
    }

    public CardMatrix(final int width)
    {
        _width = width;
    }

    public int getWidth()
    {
        return _width;
    }

    /**
     * @return the number of rows that hold at least part of a card.
     */
    public synchronized int getHeight()
    {
        return _rows.size();
    }

    public synchronized int getCount()
    {
        return _cards.size();
    }

    /**
     * @return the card added as number {@code index}.
     */
    public synchronized Card get(final int index)
    {
        return _cards.get(index);
    }

    /**
     * @return the card that covers the cell, or null if the cell is empty or outside the matrix.
     */
    public synchronized Card get(final int row, final int column)
    {
        if (row < 0 || row >= _rows.size() || column < 0 || column >= _width)
        {
            return null;
        }
        return _rows.get(row)[column];
    }

    /**
     * @return the number of the card, or -1 if it is not in the matrix.
     */
    public synchronized int getCardIndex(final Card card)
    {
        return _cards.indexOf(card);
    }

    /**
     * @return whether the card, with its top left corner at the cell, stays inside the row and
     * covers only empty cells.
     */
    public synchronized boolean canFit(final int row, final int column, final Card card)
    {
        final int cardWidth = getCardWidth(card);
        if (row < 0 || column < 0 || column + cardWidth > _width)
        {
            return false;
        }
        final int cardHeight = card.getTemplate().getHeight();
        for (int r = row; r < row + cardHeight && r < _rows.size(); r++)
        {
            final Card[] cells = _rows.get(r);
            for (int c = column; c < column + cardWidth; c++)
            {
                if (cells[c] != null)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top left corner at the cell, adding rows as needed.
     */
    public synchronized void add(final int row, final int column, final Card card)
    {
        final int cardWidth = getCardWidth(card);
        final int cardHeight = card.getTemplate().getHeight();
        while (_rows.size() < row + cardHeight)
        {
            _rows.add(new Card[_width]);
        }
        for (int r = row; r < row + cardHeight; r++)
        {
            final Card[] cells = _rows.get(r);
            for (int c = column; c < column + cardWidth; c++)
            {
                cells[c] = card;
            }
        }
        card.setLocation(new MatrixIndex(row, column));
        _cards.add(card);
    }

    /**
     * Removes every card and starts the paging index over.
     */
    public synchronized void clear()
    {
        _cards.clear();
        _rows.clear();
        _nextPagingIndex.row = 0;
        _nextPagingIndex.column = 0;
    }

    /**
     * @return the matrix's own paging index; the layout algorithm moves it as it fills rows.
     */
    public MatrixIndex getNextPagingIndex()
    {
        return _nextPagingIndex;
    }

    /**
     * Tells the listeners that a layout pass has added cards, giving the number of the last card.
     */
    public void notifyApplyDone()
    {
        _cardsAddedSignal.dispatch(getCount() - 1);
    }

    /**
     * Dispatched with the number of the last card after cards were added.
     */
    public Signal<Integer> getCardsAddedSignal()
    {
        return _cardsAddedSignal;
    }

    private int getCardWidth(final Card card)
    {
        final int templateWidth = card.getTemplate().getWidth();
        return templateWidth == -1 ? _width : templateWidth;
    }

    /**
     * The cards are not stored, so a matrix read back from storage is dropped and rebuilt.
     */
    private Object readResolve()
    {
        return null;
    }
}
