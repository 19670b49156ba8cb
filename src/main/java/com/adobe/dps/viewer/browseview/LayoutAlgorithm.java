/*
 * Places cards into a CardMatrix: island cards go straight to their preset row and column, then
 * each regular card is put at the first spot that fits, scanning row by row from the matrix's
 * paging index. Cards with no template, a shell template or a width larger than the matrix are
 * logged and skipped. The matrix is told the pass is done only when regular cards were given.
 */
package com.adobe.dps.viewer.browseview;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.CardMatrix;
import com.adobe.dps.viewer.model.CardTemplate;

import java.util.List;

public class LayoutAlgorithm {

    public static void apply(final CardMatrix matrix, final List<Card> cards, final List<Card> islandCards) {
        final CardMatrix.MatrixIndex matrixIndex = matrix.getNextPagingIndex();
        if (islandCards != null) {
            for (final Card card : islandCards) {
                // Island cards are placed first, so the regular cards below are fitted only around
                // the cells these already hold.
                if (card.getLocation() == null) {
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }
                matrix.add(card.getLocation().row, card.getLocation().column, card);
            }
        }
        if (cards != null && cards.size() > 0) {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW,
                    "Loading %d cards into the browse view matrix. Starting at index %d with element %s",
                    cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());
            for (final Card card : cards) {
                final CardTemplate cardTemplate = card.getTemplate();
                if (cardTemplate == null) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.",
                            card.getContentElement().getName(),
                            card.getCollectionElement().getCollection().getName());
                    continue;
                }
                if (cardTemplate.isShell()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                            "Attempting to apply layout algorithm using shell Template: "
                                    + cardTemplate.getName());
                    continue;
                }
                final int matrixSize = matrix.getWidth();
                // A template width of -1 fills the whole row
                final int cardSize = cardTemplate.getWidth() == -1 ?
                        matrixSize : cardTemplate.getWidth();
                if (matrixSize < cardSize) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                            "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)",
                            card.getCollectionElement().getId(), cardSize, matrixSize);
                    continue;
                }
                // Scans left to right only at columns where the card still fits inside the row;
                // width 4 with card width 2 tries columns 0 to 2, then moves to column 0 of the
                // next row. The outer loop ends only once canFit accepts a spot.
                int x = matrixIndex.column;
                int y = matrixIndex.row;
                boolean added = false;
                while (!added) {
                    while (x < matrix.getWidth() && (matrix.getWidth() - x) >= cardSize && !added) {
                        if (matrix.canFit(y, x, card)) {
                            matrix.add(y, x, card);
                            added = true;
                        } else {
                            x++;
                        }
                    }
                    x = 0;
                    y++;
                }
                // Only a 1x1 card moves the start point, to column 0 of the row where it landed,
                // since x was reset after placing. Larger cards leave the start point alone, so
                // the cards after them can still fill earlier gaps.
                if (cardSize == 1 && cardTemplate.getHeight() == 1) {
                    matrixIndex.row = y - 1;
                    matrixIndex.column = x;
                }
            }
            matrix.notifyApplyDone();
        }
    }
}
