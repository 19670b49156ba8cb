package com.adobe.dps.viewer.signal.collection;

import java.util.HashMap;

/**
 * The map that operation owners keep their running operations in.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V>
{
}
