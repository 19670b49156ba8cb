/*
 * Pairs a drawer entry kind with an optional payload that the code using it reads through extra;
 * the one-argument constructor leaves extra null.
 */
package com.adobe.dps.viewer.collectionview.drawer;

public class DrawerMenuItem
{
    public final ItemType type;
    public final Object extra;

    public DrawerMenuItem(ItemType type, Object extra)
    {
        this.type = type;
        this.extra = extra;
    }

    public DrawerMenuItem(ItemType type)
    {
        this.type = type;
        this.extra = null;
    }

    public enum ItemType
    {
        BRANDING_IMAGE,
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        MY_PROJECTS,
        DIVIDER,
        TEST_ACTIVITY
    }
}
