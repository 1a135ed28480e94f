/*
 * Holds a concurrent map from each Catalog.Table to a list of integers, plus a lock object.
 */
package ru.solnetra.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FieldIndexCache {
    private Map<Catalog.Table, List<Integer>> indexes =
            new ConcurrentHashMap<Catalog.Table, List<Integer>>();
    private Object lock = new Object();
}
