/*
 * Produces the foreign-key rows of JDBC metadata by walking the tables in metaDataSet and, for
 * each accepted table, loading its foreign-key descriptors. next emits one row for each column of
 * each key, and calc fills the fourteen columns that populate declares. For the exported-keys type
 * (16) the first eight fields are rotated so that the referencing and referenced sides swap
 * places. For the cross-reference type (17) only keys whose referenced table equals tableName are
 * emitted.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.DataStoreModel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.Variant;

class ForeignKeyMetaCursor extends MetaCursor {

  private ForeignKeyDescriptor[] foreignKeys;
  private String tableName;
  private int columnIndex;
  private int keyIndex;
  private boolean exhausted;

  /**
   * Worked values: 1 maps to 0, 2 to 2, 3 to 4, and any other code to 3.
   */
  private short mapRuleCode(int fromCode) {
    switch (fromCode) {
      case 1: return 0;
      case 2: return 2;
      case 3: return 4;
      default: return 3;
    }
  }

  public void calc(int field, Variant v) {
    ForeignKeyDescriptor ks = foreignKeys[keyIndex];
    // For type 16 the first eight fields are rotated by four: field 2 becomes 6 and 6 becomes 2,
    // and likewise 3 and 7. As a result PKTABLE_NAME gets currentName and FKTABLE_NAME gets
    // referencedTableName.
    if (metaType == 16 && field < 8) field = (field + 4) % 8;
    switch (field) {
      case 2:
        v.setString(ks.referencedTableName);
        break;
      case 3:
        v.setString(ks.referencedColumns[columnIndex]);
        break;
      case 6:
        v.setString(currentName);
        break;
      case 7:
        v.setString(ks.referencingColumns[columnIndex]);
        break;
      case 8:
        // The key sequence number is the 1-based position of the column within the key.
        v.setShort((short) (columnIndex + 1));
        break;
      case 9:
        v.setShort(mapRuleCode(ks.updateAction));
        break;
      case 10:
        v.setShort(mapRuleCode(ks.deleteAction));
        break;
      case 11:
        v.setString(ks.name);
        break;
      case 13:
        v.setShort((short) 7);
        break;
    }
  }

  public boolean next() {
    while (true) {
      if (foreignKeys != null) {
        // columnIndex starts at -1, so the first increment selects column 0 of the current key.
        if (++columnIndex < foreignKeys[keyIndex].referencedColumns.length) {
          if (metaType == 17) {
            // For type 17, if the first column does not match, no column of that key can match, so
            // control falls through to the next key.
            if (foreignKeys[keyIndex].referencedTableName.equals(tableName)) {
              calc();
              return true;
            }
          }
          else {
            calc();
            return true;
          }
        }
        keyIndex++;
        if (foreignKeys.length <= keyIndex) {
          foreignKeys = null;
          keyIndex = 0;
        }
      }
      // Reset for the key that will be read next.
      columnIndex = -1;
      // exhausted is set only after the last table's keys have been loaded, so those keys are
      // still emitted before the method returns false.
      if (exhausted) return false;
      if (isStateActive() && isTypeMissing() && acceptRow() &&
          hasProperties()) {
        switch (metaType) {
          case 15:
          case 17:
            foreignKeys = streamProperties.getReferencedForeignKeys();
            break;
          case 16:
            foreignKeys = SqlHelp.getReferencingForeignKeys(connection, currentName);
            break;
        }
      }
      if (!metaDataSet.next()) {
        exhausted = true;
      }
    }
  }

  /**
   * Clears the key state and rewinds the table list, then finds the first row that can be emitted.
   */
  public boolean first() {
    foreignKeys = null;
    keyIndex = 0;
    exhausted = false;
    metaDataSet.first();
    return next();
  }

  void populate() {
    // The column order fixes the field numbers that calc uses, from 0 (PKTABLE_CAT) to 13
    // (DEFERRABILITY).
    columns = new Column[14];
    addColumn("PKTABLE_CAT");
    addColumn("PKTABLE_SCHEM");
    addColumn("PKTABLE_NAME");
    addColumn("PKCOLUMN_NAME");
    addColumn("FKTABLE_CAT");
    addColumn("FKTABLE_SCHEM");
    addColumn("FKTABLE_NAME");
    addColumn("FKCOLUMN_NAME");
    addColumn("KEY_SEQ", 3);
    addColumn("UPDATE_RULE", 3);
    addColumn("DELETE_RULE", 3);
    addColumn("FK_NAME");
    addColumn("PK_NAME");
    addColumn("DEFERRABILITY", 3);
    streamProperties = SqlHelp.createStreamProperties();
    open();
  }

  ForeignKeyMetaCursor(DataStoreModel m, int metaType, String pattern, String tableName) {
    storeModel = m;
    connection = m.con;
    this.metaType = metaType;
    this.pattern = pattern;
    // tableName is compared only for type 17.
    this.tableName = tableName;
  }
}
