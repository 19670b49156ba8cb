/*
 * Converts a CardTemplate, whose sizes are unit strings, into pixel geometry on a
 * DistilledCardTemplate for a grid of cells. distill first sizes the template from cell counts and
 * then works inward: outer margins give the card box, and borders and paddings give the internal
 * area. Inside that area the image is placed first and then the metadata group, both according to
 * the blueprint. Each layer's strings are converted against the size of the layer around it, so
 * every step reads values written by earlier steps and the order inside distill matters. The
 * metadata group's placement reads the finished image box, and its text fields read the group's
 * box and paddings.
 */
package com.adobe.dps.viewer.browseview.utils;

import android.util.DisplayMetrics;

import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.DistilledCardTemplate;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.utils.UiUtils;

import java.util.regex.Matcher;

public class CardTemplateDistiller {
    /**
     * Fills the caller's distillation in place. hCellWidth and vCellWidth are the pixels of one
     * cell. interSpringRow is the gap added between adjacent cells in both directions.
     * horizPadding only enters the full-width case.
     */
    public static void distill(DistilledCardTemplate distillation, CardTemplate template, int hCellWidth, int vCellWidth, int horizPadding, int interSpringRow, int numColumns, DisplayMetrics metrics) {
        // first, we determine the dimensions of the template, in raw pixels
        int templWidth;
        // A span of n cells adds n-1 gaps. Example: hCellWidth 100, interSpringRow 10,
        // horizPadding 20 and numColumns 3 give 300 + 20 + 40 = 360 for width -1, while a width of
        // 2 gives 200 + 10 = 210.
        if (template.getWidth() == -1) {
            // a width of -1 spans all columns, including the outer horizontal padding
            templWidth = nonNeg(hCellWidth * numColumns + (interSpringRow * (numColumns - 1)) + (horizPadding * 2));
        } else {
            templWidth = nonNeg(hCellWidth * template.getWidth() + (interSpringRow * (template.getWidth() - 1)));
        }
        // A height of 0 would give -interSpringRow, which nonNeg turns into 0.
        int templHeight = nonNeg(vCellWidth * template.getHeight() + (interSpringRow * (template.getHeight() - 1)));

        // determine margins
        distillation.marginLeft = UiUtils.dimensionalStringToPx(template.getMargin(CardTemplate.Layout.LEFT), templWidth, metrics);
        distillation.marginRight = UiUtils.dimensionalStringToPx(template.getMargin(CardTemplate.Layout.RIGHT), templWidth, metrics);
        // Top and bottom margins are measured against templHeight, left and right against
        // templWidth.
        distillation.marginTop = UiUtils.dimensionalStringToPx(template.getMargin(CardTemplate.Layout.TOP), templHeight, metrics);
        distillation.marginBottom = UiUtils.dimensionalStringToPx(template.getMargin(CardTemplate.Layout.BOTTOM), templHeight, metrics);

        // determine overall card dimensions
        distillation.width = nonNeg(templWidth - distillation.marginLeft - distillation.marginRight);
        // Clamped so that margins larger than the template leave a zero-size card rather than a
        // negative one. The paddings and borders below are measured against this card size, not
        // the template size.
        distillation.height = nonNeg(templHeight - distillation.marginTop - distillation.marginBottom);

        // determine 3rd level child (internal paddings)
        distillation.paddingLeft = UiUtils.dimensionalStringToPx(template.getPadding(CardTemplate.Layout.LEFT), distillation.width, metrics);
        distillation.paddingRight = UiUtils.dimensionalStringToPx(template.getPadding(CardTemplate.Layout.RIGHT), distillation.width, metrics);
        distillation.paddingTop = UiUtils.dimensionalStringToPx(template.getPadding(CardTemplate.Layout.TOP), distillation.height, metrics);
        distillation.paddingBottom = UiUtils.dimensionalStringToPx(template.getPadding(CardTemplate.Layout.BOTTOM), distillation.height, metrics);

        // harvest simple data
        distillation.blueprint = template.getBlueprint();
        distillation.backgroundColor = template.getBackgroundColor();

        // borders
        distillation.borderLeft = distillBorder(template.getBorder(CardTemplate.Layout.LEFT), distillation.width, metrics);
        // Borders are resolved before the internal size because their stroke widths are subtracted
        // from it.
        distillation.borderRight = distillBorder(template.getBorder(CardTemplate.Layout.RIGHT), distillation.width, metrics);
        distillation.borderTop = distillBorder(template.getBorder(CardTemplate.Layout.TOP), distillation.height, metrics);
        distillation.borderBottom = distillBorder(template.getBorder(CardTemplate.Layout.BOTTOM), distillation.height, metrics);

        // determine space available for 4th layer (image and metadata group)
        distillation.internalWidth = nonNeg(distillation.width - (distillation.borderLeft.stroke + distillation.borderRight.stroke + distillation.paddingLeft + distillation.paddingRight));
        // The image and metadata margins are later measured against these internal sizes, not
        // against the card size.
        distillation.internalHeight = nonNeg(distillation.height - (distillation.borderTop.stroke + distillation.borderBottom.stroke + distillation.paddingTop + distillation.paddingBottom));

        // harvest image data
        distillation.image = distillImage(template, distillation, metrics);

        // harvest metadata-group data
        distillation.metadataGroup = distillMetadata(template, distillation, metrics);

        // Set only after the image and metadata group are filled, so a handler reached through the
        // dispatch sees a complete distillation.
        distillation.initialized = true;
        distillation.distillationComplete.dispatch(null);
    }

    ///////////////////////////////////////
    // Internal static util functions
    ///////////////////////////////////////

    private static int nonNeg(int n) { return Math.max(0, n); }

    /**
     * Used as a lower bound that keeps a right or bottom edge from falling before its left or top
     * edge, so the widths and heights derived from them stay non-negative.
     */
    private static int atLeast(int n, int min) { return Math.max(n, min); }

    /**
     * Converts one border's stroke string against the given side length and copies its color.
     * border must be non-null because its fields are read directly.
     */
    private static DistilledCardTemplate.DistilledBorder distillBorder(CardTemplateDescriptor.Border border, int length, DisplayMetrics metrics) {
        DistilledCardTemplate.DistilledBorder result = new DistilledCardTemplate.DistilledBorder();
        result.stroke = UiUtils.dimensionalStringToPx(border.stroke, 0, length, metrics);
        result.color = border.color;
        return result;
    }

    /**
     * Edges are offsets from the card's top-left corner, inset by the border, the image margin and
     * the card padding. The blueprint decides which edges are fixed and which follow from the
     * aspect ratio.
     */
    private static DistilledCardTemplate.DistilledTemplateImage distillImage(CardTemplate template, DistilledCardTemplate distilledTemplate, DisplayMetrics metrics) {

        CardTemplateDescriptor.TemplateImage tplImage = template.getImage();

        final int TPL_WIDTH = distilledTemplate.width;
        final int TPL_HEIGHT = distilledTemplate.height;

        final int TPL_LEFT_BORDER = distilledTemplate.borderLeft.stroke;
        final int TPL_TOP_BORDER = distilledTemplate.borderTop.stroke;
        final int TPL_RIGHT_BORDER = distilledTemplate.borderRight.stroke;
        final int TPL_BOTTOM_BORDER = distilledTemplate.borderBottom.stroke;

        final int TPL_LEFT_PADDING = distilledTemplate.paddingLeft;
        final int TPL_RIGHT_PADDING = distilledTemplate.paddingRight;
        final int TPL_TOP_PADDING = distilledTemplate.paddingTop;
        final int TPL_BOTTOM_PADDING = distilledTemplate.paddingBottom;

        DistilledCardTemplate.DistilledTemplateImage distilledImage = new DistilledCardTemplate.DistilledTemplateImage();

        // Margins stay 0 when the template has no image descriptor.
        int margLeft = 0, margTop = 0, margRight = 0, margBottom = 0;
        if (tplImage != null) {
            distilledImage.overlayColor = tplImage.overlayColor;
            distilledImage.backgroundColor = tplImage.backgroundColor;
            margLeft = UiUtils.dimensionalStringToPx(tplImage.margins.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics);
            margTop = UiUtils.dimensionalStringToPx(tplImage.margins.get(CardTemplate.Layout.TOP), 0, distilledTemplate.internalHeight, metrics);
            margRight = UiUtils.dimensionalStringToPx(tplImage.margins.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics);
            margBottom = UiUtils.dimensionalStringToPx(tplImage.margins.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics);
        }

        // METADATA_ONLY and FULL_IMAGE work without an image descriptor. The other branches read
        // tplImage.aspectRatio and need one.
        switch(template.getBlueprint()) {
            case METADATA_ONLY:
                distilledImage.isVisible = false;
                distilledImage.left = distilledImage.top = distilledImage.right = distilledImage.bottom = distilledImage.width = distilledImage.height = 0;
                break;

            case FULL_IMAGE:
                distilledImage.isVisible = true;
                distilledImage.left = TPL_LEFT_BORDER + margLeft + TPL_LEFT_PADDING;
                distilledImage.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                // Example: card width 200, side borders 2, paddings 8 and margins 0 give left 10
                // and right 190, so width 180. If the insets exceed the card, right is pulled up
                // to left and the width becomes 0.
                distilledImage.right = atLeast(TPL_WIDTH - TPL_RIGHT_BORDER - margRight - TPL_RIGHT_PADDING, distilledImage.left);
                distilledImage.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledImage.top);
                distilledImage.width = distilledImage.right - distilledImage.left;
                distilledImage.height = distilledImage.bottom - distilledImage.top;
                break;

            case IMAGE_ON_LEFT:
                distilledImage.isVisible = true;
                distilledImage.left = TPL_LEFT_BORDER + margLeft + TPL_LEFT_PADDING;
                distilledImage.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                distilledImage.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledImage.top);
                distilledImage.height = distilledImage.bottom - distilledImage.top;
                // Width follows height through the aspect ratio, truncated to int: height 100 with
                // aspectRatio 1.5 gives width 150. right is not clamped to the card, so a wide
                // ratio can extend past the right inset.
                distilledImage.width = (int) (distilledImage.height * tplImage.aspectRatio);
                distilledImage.right = distilledImage.left + distilledImage.width;
                break;

            case IMAGE_ON_RIGHT:
                distilledImage.isVisible = true;
                // The right edge is anchored here. left is then derived backwards from the
                // ratio-based width, so it can go below zero when that width exceeds right.
                distilledImage.right = nonNeg(TPL_WIDTH - TPL_RIGHT_BORDER - margRight - TPL_RIGHT_PADDING);
                distilledImage.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                distilledImage.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledImage.top);
                distilledImage.height = distilledImage.bottom - distilledImage.top;
                distilledImage.width = (int) (distilledImage.height * tplImage.aspectRatio);
                distilledImage.left = distilledImage.right - distilledImage.width;
                break;

            // Handles every blueprint without its own case, IMAGE_ON_TOP included.
            default:
                // NOTE: same code as full image, but bottom comes from width when an aspect ratio is given
                distilledImage.isVisible = true;
                distilledImage.left = TPL_LEFT_BORDER + margLeft + TPL_LEFT_PADDING;
                distilledImage.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                distilledImage.right = atLeast(TPL_WIDTH - TPL_RIGHT_BORDER - margRight - TPL_RIGHT_PADDING, distilledImage.left);
                distilledImage.width = distilledImage.right - distilledImage.left;

                if (tplImage.aspectRatio > 0) {
                    // if an aspect ratio is specified, we use it to compute the height from the (stretchable) width
                    distilledImage.height = (int) (distilledImage.width / tplImage.aspectRatio); // NOTE: casting to int truncates the result, it does not round up
                    // Example: width 180 with aspectRatio 1.5 gives height 120 and bottom = top +
                    // 120. bottom is not clamped to the card, so a tall result can pass the bottom
                    // inset.
                    distilledImage.bottom = distilledImage.top + distilledImage.height;
                } else {
                    // if an aspect ratio is NOT specified, we just stretch by default
                    distilledImage.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledImage.top);
                    distilledImage.height = distilledImage.bottom - distilledImage.top;
                }
                break;
        }

        return distilledImage;
    }

    /**
     * Uses the same card coordinates as distillImage. distilledTemplate.image must already be set,
     * and the template must have a metadata group because its margins are read unconditionally.
     */
    private static DistilledCardTemplate.DistilledMetadataGroup distillMetadata(CardTemplate template, DistilledCardTemplate distilledTemplate, DisplayMetrics metrics) {
        CardTemplateDescriptor.MetadataGroup metadataGroup = template.getMetadataGroup();

        final int TPL_WIDTH = distilledTemplate.width;
        final int TPL_HEIGHT = distilledTemplate.height;

        final DistilledCardTemplate.DistilledTemplateImage tplImage = distilledTemplate.image;

        final int TPL_LEFT_BORDER = distilledTemplate.borderLeft.stroke;
        final int TPL_TOP_BORDER = distilledTemplate.borderTop.stroke;
        final int TPL_RIGHT_BORDER = distilledTemplate.borderRight.stroke;
        final int TPL_BOTTOM_BORDER = distilledTemplate.borderBottom.stroke;

        final int TPL_LEFT_PADDING = distilledTemplate.paddingLeft;
        final int TPL_RIGHT_PADDING = distilledTemplate.paddingRight;
        final int TPL_TOP_PADDING = distilledTemplate.paddingTop;
        final int TPL_BOTTOM_PADDING = distilledTemplate.paddingBottom;

        // Measured against the internal size, like the image margins.
        int margLeft = 0, margTop = 0, margRight = 0, margBottom = 0;
        margLeft = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics);
        margTop = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.TOP), 0, distilledTemplate.internalHeight, metrics);
        margRight = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics);
        margBottom = UiUtils.dimensionalStringToPx(metadataGroup.margins.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics);

        DistilledCardTemplate.DistilledMetadataGroup distilledMetadataGroup = new DistilledCardTemplate.DistilledMetadataGroup();

        // For any blueprint without a case here, this switch assigns no bounds.
        switch(template.getBlueprint()) {
            case METADATA_ONLY:
            // Both blueprints give the group the full inset box, so under FULL_IMAGE it covers the
            // image's area apart from their own margins.
            case FULL_IMAGE:
                distilledMetadataGroup.left = TPL_LEFT_BORDER + margLeft + TPL_LEFT_PADDING;
                distilledMetadataGroup.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                distilledMetadataGroup.right = atLeast(TPL_WIDTH - TPL_RIGHT_BORDER - margRight - TPL_RIGHT_PADDING, distilledMetadataGroup.left);
                distilledMetadataGroup.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledMetadataGroup.top);
                distilledMetadataGroup.width = distilledMetadataGroup.right - distilledMetadataGroup.left;
                distilledMetadataGroup.height = distilledMetadataGroup.bottom - distilledMetadataGroup.top;
                break;

            case IMAGE_ON_TOP: // the group starts below the image and its bottom margin
                distilledMetadataGroup.left = TPL_LEFT_BORDER + margLeft + TPL_LEFT_PADDING;
                // No border or padding is added because tplImage.bottom already includes the top
                // inset. The image's bottom margin is converted again just as in distillImage.
                // Example: image bottom 130, image bottom margin 6 and group top margin 4 give top
                // 140.
                distilledMetadataGroup.top = tplImage.bottom + UiUtils.dimensionalStringToPx(template.getImage().margins.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics) + margTop;
                distilledMetadataGroup.right = atLeast(TPL_WIDTH - TPL_RIGHT_BORDER - margRight - TPL_RIGHT_PADDING, distilledMetadataGroup.left);
                distilledMetadataGroup.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledMetadataGroup.top);
                distilledMetadataGroup.width = distilledMetadataGroup.right - distilledMetadataGroup.left;
                distilledMetadataGroup.height = distilledMetadataGroup.bottom - distilledMetadataGroup.top;
                break;

            case IMAGE_ON_LEFT:
                // Starts after the image's right edge plus the image's right margin and the
                // group's own left margin. Example: image right 160 with margins 8 and 4 gives
                // left 172.
                distilledMetadataGroup.left = tplImage.right + UiUtils.dimensionalStringToPx(template.getImage().margins.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics) + margLeft;
                distilledMetadataGroup.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                distilledMetadataGroup.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledMetadataGroup.top);
                distilledMetadataGroup.right = atLeast(TPL_WIDTH - TPL_RIGHT_BORDER - margRight - TPL_RIGHT_PADDING, distilledMetadataGroup.left);
                distilledMetadataGroup.width = distilledMetadataGroup.right - distilledMetadataGroup.left;
                distilledMetadataGroup.height = distilledMetadataGroup.bottom - distilledMetadataGroup.top;
                break;

            case IMAGE_ON_RIGHT: // the group ends before the image and its left margin
                distilledMetadataGroup.left = TPL_LEFT_BORDER + margLeft + TPL_LEFT_PADDING;
                distilledMetadataGroup.top = TPL_TOP_BORDER + margTop + TPL_TOP_PADDING;
                distilledMetadataGroup.bottom = atLeast(TPL_HEIGHT - TPL_BOTTOM_BORDER - margBottom - TPL_BOTTOM_PADDING, distilledMetadataGroup.top);
                // Mirrors IMAGE_ON_LEFT. right is the image's left edge minus the image's left
                // margin and the group's right margin, and it never falls before left.
                distilledMetadataGroup.right = atLeast(tplImage.left - UiUtils.dimensionalStringToPx(template.getImage().margins.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics) - margRight, distilledMetadataGroup.left);
                distilledMetadataGroup.width = distilledMetadataGroup.right - distilledMetadataGroup.left;
                distilledMetadataGroup.height = distilledMetadataGroup.bottom - distilledMetadataGroup.top;
                break;
        }

        // determine 4th level child (internal paddings)
        distilledMetadataGroup.paddingLeft = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.LEFT), 0, distilledTemplate.internalWidth, metrics);
        // Group paddings are measured against the internal size rather than the group's own box.
        distilledMetadataGroup.paddingRight = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.RIGHT), 0, distilledTemplate.internalWidth, metrics);
        distilledMetadataGroup.paddingTop = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.TOP), 0, distilledTemplate.internalHeight, metrics);
        distilledMetadataGroup.paddingBottom = UiUtils.dimensionalStringToPx(metadataGroup.padding.get(CardTemplate.Layout.BOTTOM), 0, distilledTemplate.internalHeight, metrics);

        // text fields
        distilledMetadataGroup.field1 = distillTextField(metadataGroup.field1, distilledMetadataGroup, metrics);
        // Each field is measured against the group's width, height and paddings, so those must
        // already be set. A missing field yields null.
        distilledMetadataGroup.field2 = distillTextField(metadataGroup.field2, distilledMetadataGroup, metrics);
        distilledMetadataGroup.field3 = distillTextField(metadataGroup.field3, distilledMetadataGroup, metrics);

        distilledMetadataGroup.align = metadataGroup.align;
        distilledMetadataGroup.backgroundColor = metadataGroup.backgroundColor;

        return distilledMetadataGroup;
    }

    /**
     * Returns null when the field is absent. Otherwise every measure is resolved against the
     * metadata group's box.
     */
    private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField field, DistilledCardTemplate.DistilledMetadataGroup distilledMetadataGroup, DisplayMetrics metrics) {
        final int TPL_WIDTH = distilledMetadataGroup.width;
        final int TPL_HEIGHT = distilledMetadataGroup.height;

        DistilledCardTemplate.DistilledTextField result = null;

        if (field != null) {
            result = new DistilledCardTemplate.DistilledTextField();
            result.marginLeft = UiUtils.dimensionalStringToPx(field.margins.get(CardTemplate.Layout.LEFT), 0, TPL_WIDTH, metrics);
            result.marginRight = UiUtils.dimensionalStringToPx(field.margins.get(CardTemplate.Layout.RIGHT), 0, TPL_WIDTH, metrics);
            result.marginTop = UiUtils.dimensionalStringToPx(field.margins.get(CardTemplate.Layout.TOP), 0, TPL_HEIGHT, metrics);
            result.marginBottom = UiUtils.dimensionalStringToPx(field.margins.get(CardTemplate.Layout.BOTTOM), 0, TPL_HEIGHT, metrics);
            result.paddingLeft = UiUtils.dimensionalStringToPx(field.padding.get(CardTemplate.Layout.LEFT), 0, TPL_WIDTH, metrics);
            result.paddingRight = UiUtils.dimensionalStringToPx(field.padding.get(CardTemplate.Layout.RIGHT), 0, TPL_WIDTH, metrics);
            result.paddingTop = UiUtils.dimensionalStringToPx(field.padding.get(CardTemplate.Layout.TOP), 0, TPL_HEIGHT, metrics);
            result.paddingBottom = UiUtils.dimensionalStringToPx(field.padding.get(CardTemplate.Layout.BOTTOM), 0, TPL_HEIGHT, metrics);
            // The field's own paddings are not subtracted here, and the result is not clamped at
            // zero.
            result.width = TPL_WIDTH - result.marginLeft - result.marginRight - distilledMetadataGroup.paddingLeft - distilledMetadataGroup.paddingRight;
            result.align = field.align;
            result.fontFace = field.fontFace;
            // fontSize keeps only the number dipToSp extracts from the measure string, without its
            // unit.
            result.fontSize = dipToSp(field.fontSize);
            result.fontColor = field.fontColor;

            // leading must be "auto" or a parsable number, or parseDouble throws. Leading beyond
            // 1.2 is scaled by the font height: leading "2" with a 10 px font gives (2 - 1.2) * 10
            // = 8. A leading under 1.2 gives a negative value that shrinks marginTop.
            if (!field.leading.equals("auto")) {
                // The extracted number is rebuilt as an sp string, so the original unit of
                // fontSize does not apply here.
                int fontHeight = UiUtils.dimensionalStringToPx(result.fontSize + "sp", 0, TPL_HEIGHT, metrics);
                result.addedLineHeight = (int) ((Double.parseDouble(field.leading) - 1.2) * fontHeight);
            } else {
                result.addedLineHeight = 0;
            }
            // the added line height is applied as extra top margin of the field
            result.marginTop += result.addedLineHeight;

            // Stored as the ratio of the spacing in pixels to the font height, here converted from
            // the original fontSize string: 2 px over a 20 px font gives 0.1. With float division,
            // a zero font height yields infinity or NaN instead of an exception.
            if (!field.letterSpacing.equals("auto")) {
                int fontHeight = UiUtils.dimensionalStringToPx(field.fontSize, 0, TPL_HEIGHT, metrics);
                result.letterSpacing = (float) UiUtils.dimensionalStringToPx(field.letterSpacing, 0, TPL_HEIGHT, metrics) / (float) fontHeight;
            } else {
                result.letterSpacing = 0.0f;
            }

            result.backgroundColor = field.backgroundColor;
        }

        return result;
    }


    /**
     * Parses group 1 of the first UiUtils.DIMENSION_UNIT_PATTERN match in measure as an int, or
     * returns 0 when nothing matches. Integer.parseInt throws if that group is not a plain
     * integer.
     */
    private static int dipToSp(String measure) {
        // extract the numeric portion of the measure
        Matcher DIMENSIONS_NAME_PATTERN = UiUtils.DIMENSION_UNIT_PATTERN.matcher(measure);

        if (DIMENSIONS_NAME_PATTERN.find()) {
            // the 1st group contains the number
            return Integer.parseInt(DIMENSIONS_NAME_PATTERN.group(1));
        }

        return 0;
    }
}
