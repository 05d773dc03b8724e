/*
 * Caches the values a loader produces, one per key. Non-null keys go through the concurrent map's
 * computeIfAbsent. The null key cannot be stored in a ConcurrentHashMap, so its value lives in a
 * separate volatile field filled under double-checked locking.
 */
package com.ai.aif.csf.common.container;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 按键懒加载的缓存：每个键只调用一次加载器，null键同样交给加载器
 */
public class LazyLoadCacheMap<K, V> {

    public interface IValueLoader<K, V> {
        V loadByKey(K k);
    }

    private final IValueLoader<K, V> loader;

    private final ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<K, V>();

    private volatile V nullKeyValue;

    public LazyLoadCacheMap(IValueLoader<K, V> loader) {
        this.loader = loader;
    }

    public V get(K key) {
        if (key != null) {
            // computeIfAbsent runs the loader at most once per key while that key stays mapped; a
            // null result is not stored, so the loader runs again on the next call.
            return cache.computeIfAbsent(key, new Function<K, V>() {
                @Override
                public V apply(K k) {
                    return loader.loadByKey(k);
                }
            });
        }
        // A null loader result for the null key leaves the field null, so the load repeats on
        // every call.
        if (nullKeyValue == null) {
            synchronized (this) {
                if (nullKeyValue == null) {
                    nullKeyValue = loader.loadByKey(null);
                }
            }
        }
        return nullKeyValue;
    }
}
