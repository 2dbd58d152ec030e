/*
 * Groups values into buckets keyed by a KeySort callback, and keeps a separate list of keys in
 * first-seen order so that groups can be addressed by position. add files each value under its
 * key's bucket. sortKeyComparator reorders only that key list, which changes every group index
 * used by getValueListIndex, getValueIndex and indexOfKey.
 */
package com.valtaza.comehere.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 分组列表：每个值按 KeySort 得到的键归组，键按加入顺序排列，可另行排序。
 */
public class HashList<K, V>
{
    private KeySort<K, V> keySort;
    private List<K> keyArr = new ArrayList<K>();
    private HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    public HashList(KeySort<K, V> keySort)
    {
        this.keySort = keySort;
    }

    /**
     * 加入一个值，没有该分组时新建分组
     */
    public boolean add(V value)
    {
        K key = keySort.getKey(value);
        List<V> list = map.get(key);
        if (list == null)
        {
            list = new ArrayList<V>();
            // The key is recorded only when its bucket is first created, so keyArr never holds two
            // keys that are equal.
            keyArr.add(key);
            map.put(key, list);
        }
        return list.add(value);
    }

    /**
     * 分组数
     */
    public int size()
    {
        return keyArr.size();
    }

    /**
     * 第 index 组的值列表
     */
    public List<V> getValueListIndex(int index)
    {
        // An index outside 0..size()-1 throws from ArrayList.get.
        return map.get(keyArr.get(index));
    }

    /**
     * 第 keyIndex 组的第 valueIndex 个值
     */
    public V getValueIndex(int keyIndex, int valueIndex)
    {
        return getValueListIndex(keyIndex).get(valueIndex);
    }

    /**
     * 键所在的组号，没有该组时为 -1
     */
    public int indexOfKey(K key)
    {
        return keyArr.indexOf(key);
    }

    /**
     * 按 comparator 对分组排序
     */
    public void sortKeyComparator(Comparator<K> comparator)
    {
        Collections.sort(keyArr, comparator);
    }
}
