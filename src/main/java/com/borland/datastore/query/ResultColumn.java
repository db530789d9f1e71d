/*
 * Abstract base for select-list output columns: subclasses supply the type, column, name and
 * source expression, and setIndex passes the base on to that source when there is one.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

abstract class ResultColumn extends Expr {

  abstract TypeInfo getType();
  abstract Column getColumn();
  abstract String getName(int pos);
  abstract Expr getSource();

  @Override
  ResultColumn asJoin() {
    return this;
  }

  @Override
  void setIndex(int base) {
    Expr x = getSource();
    if (x != null) {
      x.setIndex(base);
    }
  }

  ResultColumn(int pos) {
    super(pos);
  }
}
