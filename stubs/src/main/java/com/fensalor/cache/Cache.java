/* Stand-in for the cache module: the status maps the cache module keeps of its cache instances, by instance name. */
package com.fensalor.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {

    public static final Map<String, Object> CURRENT_INSTANCE_STATUS = new ConcurrentHashMap<>();
    public static final Map<String, Object> CURRENT_INSTANCE_VERSION = new ConcurrentHashMap<>();
    public static final Map<String, Object> ALL_CACHE_INSTANCE = new ConcurrentHashMap<>();

    private Cache() {
    }
}
