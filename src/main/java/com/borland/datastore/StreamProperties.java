package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.SortDescriptor;

/**
 * The stored properties of a stream (table, index or file) of a store. id is the root page of
 * the stream's tree; propertyString is the text of its directory row, which
 * BlobLocator.parseProperties reads into the columns and, for an index, its sort.
 */
public class StreamProperties {
  int id;
  int pageFlags;
  String propertyString;
  Object options;
  Object values;
  BlobStore blobStore;
  BlobHolder blobHolder;
  BlobLocator pageManager;
  Column[] columns;
  /** the sort of an index; null for a table */
  SortDescriptor sort;
  ForeignKeyDescriptor[] foreignKeys;

  public StreamProperties() {
  }

  /** The columns of a table; for an index its key columns, then its internal row column. */
  public Column[] getColumns() {
    return columns;
  }

  public String getIndexName() {
    // A table has no sort, so it has no index name and is neither primary nor unique.
    return sort != null ? sort.getIndexName() : null;
  }

  public boolean isPrimary() {
    return sort != null && sort.isPrimary();
  }

  public boolean isUnique() {
    return sort != null && sort.isUnique();
  }

  /**
   * A key at or past the sort's key count, such as the internal row column, counts as ascending,
   * as does every key of a table.
   */
  public boolean isDescending(int key) {
    return sort != null && key < sort.getKeys().length && sort.isDescending(key);
  }

  /** The foreign keys of a table: the tables its rows refer to; null if none. */
  public ForeignKeyDescriptor[] getReferencedForeignKeys() {
    return foreignKeys;
  }

  /**
   * The foreign keys of other tables that refer to this one. Only the referring table keeps a
   * foreign key, so none are listed here.
   */
  public ForeignKeyDescriptor[] getReferencingForeignKeys() {
    return null;
  }
}
