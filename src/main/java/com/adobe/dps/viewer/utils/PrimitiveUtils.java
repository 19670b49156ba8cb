/*
 * Unboxes nullable wrapper values into primitives and substitutes a fixed fallback for null; the
 * Boolean form without a default maps null to false.
 */
package com.adobe.dps.viewer.utils;

public class PrimitiveUtils
{
    static public boolean safeAssign(Boolean boolValue)
    {
        boolean result;
        if (null != boolValue)
            result = boolValue.booleanValue();
        else
            result = false;

        return result;
    }

    /**
     * The caller chooses the value returned for null instead of false.
     */
    static public boolean safeAssign(Boolean boolValue, boolean defaultValue)
    {
        boolean result;
        if (null != boolValue)
            result = boolValue.booleanValue();
        else
            result = defaultValue;

        return result;
    }

    /**
     * Null becomes -1, so a stored -1 and a missing value look the same to the caller; the Long
     * and Float overloads use -1 and -1.0f the same way.
     */
    static public int safeAssign(Integer numValue)
    {
        int result;
        if (null != numValue)
            result = numValue.intValue();
        else
            result = -1;

        return result;
    }

    static public long safeAssign(Long numValue)
    {
        long result;
        if (null != numValue)
            result = numValue.longValue();
        else
            result = -1;

        return result;
    }

    static public float safeAssign(Float floatValue)
    {
        float result;
        if (null != floatValue)
            result = floatValue.floatValue();
        else
            result = -1.0f;

        return result;
    }
}
