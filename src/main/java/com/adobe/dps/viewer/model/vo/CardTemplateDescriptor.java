/*
 * Describes how a card is laid out: its size, background, per-side borders, margins and padding,
 * an optional image, and a metadata group holding up to three text fields. Each nested part has
 * its own writeObject and readObject, which write a version long first and then the fields in a
 * fixed sequence, so reading must follow exactly the same order and types. Every per-side map is
 * filled by an instance initializer with an entry for left, right, top and bottom, so a freshly
 * built object has a value for each of those four keys.
 */
package com.adobe.dps.viewer.model.vo;

import com.adobe.dps.viewer.model.CardTemplate.CardBlueprint;
import com.adobe.dps.viewer.model.CardTemplate.GroupAlignment;
import com.adobe.dps.viewer.model.CardTemplate.Layout;
import com.adobe.dps.viewer.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {
    /**
     * One side's border, held as a stroke width string and a packed int color. The outer
     * descriptor keeps one per side in its borders map.
     */
    public static class Border implements Serializable {
        private static final long serialVersionUID = 1L;
        public String stroke = "0dip";
        public int color = 0xFFFFFFFF;
        
        /**
         * Writes the version long, then stroke as an object and color as an int. readObject
         * consumes these three values in the same order, so adding a field means changing both
         * methods together.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            long version = serialVersionUID;
            out.writeLong(version);
            
            out.writeObject(this.stroke);
            out.writeInt(this.color);
        }
        
        /**
         * Reads and discards the version, then restores stroke and color. If this order did not
         * match writeObject, values would be misassigned or the read would fail with a cast or
         * stream error.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // serialization version, currently unused
            in.readLong();
            this.stroke = (String) in.readObject();
            this.color = in.readInt();
        }        
    }
    
    /**
     * One styled text run: per-side margins and padding, alignment, font face, size and color,
     * leading, letter spacing and the text. Sizes and spacings are strings such as "12dip" or
     * "auto", not numbers.
     */
    public static class TextField implements Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public HashMap<Layout, String> padding = new HashMap<Layout, String>();
        public TextAlignment align = TextAlignment.LEFT;
        public String fontFace = null;
        public String fontSize = "12dip";
        public int fontColor = 0xFF000000;
        public int backgroundColor = 0xFFFFFF;
        public String leading = "auto";
        public String letterSpacing = "auto";
        public String text = "";
        {
            this.margins.put(Layout.LEFT, "0dip");
            this.margins.put(Layout.RIGHT, "0dip");
            this.margins.put(Layout.TOP, "0dip");
            this.margins.put(Layout.BOTTOM, "0dip");
            this.padding.put(Layout.LEFT, "0dip");
            this.padding.put(Layout.RIGHT, "0dip");
            this.padding.put(Layout.TOP, "0dip");
            this.padding.put(Layout.BOTTOM, "0dip");
        }
        
        /**
         * Writes the version, the two maps, alignment, font face, font size, font color as an int,
         * leading, letter spacing and text. readObject reads back this same sequence one value at
         * a time.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            long version = serialVersionUID;
            out.writeLong(version);
            
            out.writeObject(this.margins);
            out.writeObject(this.padding);
            out.writeObject(this.align);
            out.writeObject(this.fontFace);
            out.writeObject(this.fontSize);
            out.writeInt(this.fontColor);
            out.writeObject(this.leading);
            out.writeObject(this.letterSpacing);
            out.writeObject(this.text);
        }
        
        /**
         * The map casts are unchecked because readObject yields Object. A stream whose maps hold
         * other key or value types would not fail here but only at a later lookup.
         */
        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // serialization version, currently unused
            in.readLong();
            this.margins = (HashMap<Layout, String>) in.readObject();
            this.padding = (HashMap<Layout, String>) in.readObject();
            this.align = (TextAlignment) in.readObject();
            this.fontFace = (String) in.readObject();
            this.fontSize = (String) in.readObject();
            this.fontColor = in.readInt();
            this.leading = (String) in.readObject();
            this.letterSpacing = (String) in.readObject();
            this.text = (String) in.readObject();
        }
    }

    /**
     * The card's image slot: per-side margins, an aspect ratio that starts at 0, two packed
     * colors, and a source string that starts as null.
     */
    public static class TemplateImage implements Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public double aspectRatio = 0;
        public int backgroundColor = 0xFFFFFF;
        public int overlayColor = 0xFFFFFF;
        public String source = null;
        {
            this.margins.put(Layout.LEFT, "0dip");
            this.margins.put(Layout.RIGHT, "0dip");
            this.margins.put(Layout.TOP, "0dip");
            this.margins.put(Layout.BOTTOM, "0dip");
        }
        
        /**
         * Writes the version, margins, aspect ratio as a double, overlay color as an int and
         * source, in that order. readObject reads exactly these four values back after the
         * version.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            long version = serialVersionUID;
            out.writeLong(version);
            
            out.writeObject(this.margins);
            out.writeDouble(this.aspectRatio);
            out.writeInt(this.overlayColor);
            out.writeObject(this.source);
        }
        
        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // serialization version, currently unused
            in.readLong();
            this.margins = (HashMap<Layout, String>) in.readObject();
            this.aspectRatio = in.readDouble();
            this.overlayColor = in.readInt();
            this.source = (String) in.readObject();
        }        
    }

    /**
     * Groups up to three text fields with their own margins, padding, group alignment and
     * background color.
     */
    public static class MetadataGroup implements Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public HashMap<Layout, String> padding = new HashMap<Layout, String>();
        public TextField field1 = null, field2 = null, field3 = null;
        public GroupAlignment align = GroupAlignment.TOP;
        public int backgroundColor = 0xFFFFFF;
        {
            this.margins.put(Layout.LEFT, "0dip");
            this.margins.put(Layout.RIGHT, "0dip");
            this.margins.put(Layout.TOP, "0dip");
            this.margins.put(Layout.BOTTOM, "0dip");
            this.padding.put(Layout.LEFT, "0dip");
            this.padding.put(Layout.RIGHT, "0dip");
            this.padding.put(Layout.TOP, "0dip");
            this.padding.put(Layout.BOTTOM, "0dip");
        }
        
        /**
         * Each non-null TextField is written through its own writeObject, so its version and field
         * sequence sit nested in this stream between padding and align. A null field is written as
         * a null reference and read back as null.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            long version = serialVersionUID;
            out.writeLong(version);
            
            out.writeObject(this.margins);
            out.writeObject(this.padding);
            out.writeObject(this.field1);
            out.writeObject(this.field2);
            out.writeObject(this.field3);
            out.writeObject(this.align);
            out.writeInt(this.backgroundColor);
        }
        
        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // serialization version, currently unused
            in.readLong();
            this.margins = (HashMap<Layout, String>) in.readObject();
            this.padding = (HashMap<Layout, String>) in.readObject();
            this.field1 = (TextField) in.readObject();
            this.field2 = (TextField) in.readObject();
            this.field3 = (TextField) in.readObject();
            this.align = (GroupAlignment) in.readObject();
            this.backgroundColor = in.readInt();
        }

    }

    /**
     * Both start as null so an unspecified size can be told apart from a zero one; the boxed
     * background color, by contrast, starts with a value.
     */
    public Integer width = null, height = null;
    public Integer backgroundColor = 0xFFFFFF;
    /**
     * Per-side maps keyed by Layout. The initializer below fills all four sides with defaults, so
     * sides that are never set keep those defaults.
     */
    public HashMap<Layout, Border> borders = new HashMap<Layout, Border>();
    public HashMap<Layout, String> margins = new HashMap<Layout, String>();
    public HashMap<Layout, String> padding = new HashMap<Layout, String>();
    public CardBlueprint blueprint;
    public TemplateImage image = null;
    /**
     * Created eagerly, unlike image, so a new card has a metadata group ready to fill in.
     */
    public MetadataGroup metadataGroup = new MetadataGroup();

    {
        // Each side gets its own Border instance, so changing one side's stroke or color leaves
        // the others untouched.
        this.borders.put(Layout.LEFT, new Border());
        this.borders.put(Layout.RIGHT, new Border());
        this.borders.put(Layout.TOP, new Border());
        this.borders.put(Layout.BOTTOM, new Border());
        this.margins.put(Layout.LEFT, "0dip");
        this.margins.put(Layout.RIGHT, "0dip");
        this.margins.put(Layout.TOP, "0dip");
        this.margins.put(Layout.BOTTOM, "0dip");
        this.padding.put(Layout.LEFT, "0dip");
        this.padding.put(Layout.RIGHT, "0dip");
        this.padding.put(Layout.TOP, "0dip");
        this.padding.put(Layout.BOTTOM, "0dip");
    }
}
