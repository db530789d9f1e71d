package com.borland.dx.dataset;

/**
 * Keeps aggregated columns up to date as rows change. The data sets here have no aggregated
 * columns, so they open their storage with none.
 */
public class AggManager {
}
