/*
 * Generic key-value cache contract with key listing, clearing and current and maximum size
 * reporting.
 */
package com.valtaza.comehere.cache;

import java.util.List;

/**
 * 缓存接口
 * 
 */
public interface ICache<K, V> {

	public void putCache(K key, V value);

	public V getCache(K key);

	public void remove(K key);

	public List<K> getAllKey();

	public void clear();
	
	public long size();
	
	public long maxSize();
}
