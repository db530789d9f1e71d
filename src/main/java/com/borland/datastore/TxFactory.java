package com.borland.datastore;

/**
 * Passed to TxManager.startup and kept for its getter.
 */
class TxFactory {
}
