/*
 * Static helpers used by the service router to compare, clean up and test collections and strings.
 * diff compares an old and a new collection of keys and returns a Diffs of what left and what
 * arrived, and shouldLog on that result tells whether anything changed. clearCloseableMap closes
 * each Closeable value in a map before clearing it, and isEmpty treats null the same as an empty
 * collection.
 */
package com.ai.aif.csf.servicerouter.utils;

import com.ai.aif.csf.common.utils.CollectionUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RouterUtils.class);
    
    private RouterUtils() {
        
    }
    
    /**
     * Result of diff: toRemove holds keys found only in the old collection and toAdd holds keys
     * found only in the new one; when built by diff both are non-null lists.
     */
    public static class Diffs {
        public final Collection toRemove;
        public final Collection toAdd;

        public Diffs(Collection toRemove, Collection toAdd){
            this.toRemove = toRemove;
            this.toAdd = toAdd;
        }
        
        /**
         * True when at least one of the two collections has an element.
         */
        public boolean shouldLog(){
            if(CollectionUtils.isNotEmpty(toRemove) || CollectionUtils.isNotEmpty(toAdd)){
                return true;
            }
            return false;
        }
    }
    
    /**
     * Keys are matched by equals and hashCode, and the result follows HashMap iteration order, not
     * input order. Example: old [a, b] and new [b, c] give a=-1, b=0, c=1, so toRemove is [a] and
     * toAdd is [c].
     */
    public static Diffs diff(Collection oldCollect, Collection newCollect) {
        
        Collection<Object> toRemove = new ArrayList<>();
        Collection<Object> toAdd = new ArrayList<>();
        if (isEmpty(oldCollect) && isEmpty(newCollect)) {
            return new Diffs(toRemove, toAdd);
        }
        // When one side is empty the other is copied with addAll, so here duplicates stay as
        // given, unlike in the counting path below.
        if (isEmpty(oldCollect)) {
            toAdd.addAll(newCollect);
            return new Diffs(toRemove, toAdd);
        }
        if (isEmpty(newCollect)) {
            toRemove.addAll(oldCollect);
            return new Diffs(toRemove, toAdd);
        }
        // old keys start at -1, each key in the new collection adds 1
        Map<Object, Integer> map = new HashMap<Object, Integer>();
        for (Object oldKey : oldCollect) {
            // Because put replaces the value instead of subtracting, a key repeated in the old
            // collection still ends at -1.
            map.put(oldKey,  - 1);
        }
        
        // Duplicates in the new collection count once as well.
        for (Object newKey : new HashSet<Object>(newCollect)) {
            Integer last = map.get(newKey);
            map.put(newKey, last != null ? last + 1 : 1);
        }
        
        for (Map.Entry<Object, Integer> entry : map.entrySet()) {
            Object key = entry.getKey();
            Integer value = entry.getValue();
    
            if (value == 0) {
                continue;
            }
            if (value ==  - 1) {
                toRemove.add(key);
            }
            else if (value == 1) {
                toAdd.add(key);
            }
        }

        return new Diffs(toRemove, toAdd);
    }
    
    /**
     * Logs an IOException and moves on, so the remaining values still get closed; null and
     * non-Closeable values are only dropped by the clear.
     */
    public static void clearCloseableMap(Map map) {
        
        if (map == null || map.isEmpty()) {
            return;
        }
        
        Set<Map.Entry> entries = map.entrySet();
        
        for (Map.Entry entry : entries) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Closeable) {
                try {
                    ((Closeable) value).close();
                }
                catch (IOException e) {
                    LOGGER.error("关闭对象失败", e);
                }
            }
        }
        map.clear();
    }
    
    public static boolean isEmpty(Collection collect) {
        return collect == null || collect.isEmpty();
    }
    
    public static boolean isNotEmpty(Collection collect) {
        return !isEmpty(collect);
    }
    
    /**
     * A null str comes back as null, and a str that already starts with prefix comes back
     * unchanged.
     */
    public static String makesureStartWith(String str, String prefix) {
        if (str != null && !str.startsWith(prefix)) {
            str = prefix + str;
        }
        return str;
    }
    
    /**
     * Returns true at the first element of list1 that list2 contains, so an empty list1 gives
     * false.
     */
    public static boolean hasSameValue(List<String> list1, List<String> list2){  
        for (String element : list1) {  
            if (list2.contains(element)) {  
                return true;
            }
        }  
        return false;
    }
}
