package com.borland.datastore;

/**
 * An open store registered with the cache (see CacheListener).
 */
interface StoreListener {
}
