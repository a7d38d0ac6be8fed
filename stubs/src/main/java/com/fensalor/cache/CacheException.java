/* Stand-in for the cache module: CacheException. */
package com.fensalor.cache;

public class CacheException extends Exception {

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
