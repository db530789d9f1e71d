/*
 * Supplies column values and aggregate values looked up by column or index.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

interface ValueProvider {

  Variant getAggValue(int i);

  Variant getValue(ColumnVar c);

}
