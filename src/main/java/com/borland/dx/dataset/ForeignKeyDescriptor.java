package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * A foreign key of a table: its referencing columns must match the referenced columns of a row
 * of the referenced table. A null referencedColumns means the referenced table's primary key.
 * The actions say what a delete or an update of a referenced row does.
 */
public class ForeignKeyDescriptor implements Serializable {
  /**
   * Plain public fields: nothing checks the column lists against each other or against the tables.
   */
  public String name;
  public String referencedTableName;
  public String[] referencedColumns;
  public String[] referencingColumns;
  public int deleteAction;
  public int updateAction;
  public boolean check;
}
