package com.borland.dx.dataset;

/**
 * Marks a class that holds the data sets and columns an application shares.
 */
public interface DataModule {
}
