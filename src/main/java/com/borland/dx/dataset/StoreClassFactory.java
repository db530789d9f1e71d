package com.borland.dx.dataset;

/**
 * A class a store loads by name to make the objects of one kind of stream.
 */
public interface StoreClassFactory {
}
