package com.borland.datastore.query;

/**
 * Root of the parse tree: every node can be evaluated against an evaluation context, leaving its
 * value in the context's current variant.
 */
abstract class Ast {
  /**
   * Sets ec.current to the value, null included; nothing is returned.
   */
  abstract void evaluate(EvalContext ec);
}
