/*
 * Maps a value of type V to a key of type K.
 */
package com.valtaza.comehere.util;

public interface KeySort<K,V> 
{
    public K getKey(V value);
}
