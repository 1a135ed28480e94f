/*
 * Holds a concurrent map from each Catalog.Table to its TableUpdateFilter, beside a lock object.
 */
package ru.solnetra.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.solnetra.dixihost.TableUpdateFilter;

public class UpdateFilterCache {
    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    private Map<Catalog.Table, TableUpdateFilter> filters =
            new ConcurrentHashMap<Catalog.Table, TableUpdateFilter>();
    private Object lock = new Object();
}
