package com.borland.datastore.query;

/**
 * A node of a singly linked list of alias expressions.
 */
class AliasNode {
  /**
   * A null next ends the list.
   */
  AliasNode next;
  ExprNode alias;
}
