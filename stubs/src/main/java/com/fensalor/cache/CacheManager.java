/* Stand-in for the cache module: hands out the config manager of a cache instance. */
package com.fensalor.cache;

import com.fensalor.cache.config.CacheConfigManager;
import com.sun.enterprise.config.serverbeans.CacheInstance;

public final class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public CacheConfigManager getCacheConfig(CacheInstance cacheInstance) throws CacheException {
        if (cacheInstance.getCacheCluster() == null) {
            throw new CacheException("cache instance " + cacheInstance.getName() + " belongs to no cache cluster", null);
        }
        return new CacheConfigManager(cacheInstance);
    }
}
