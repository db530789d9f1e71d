package com.borland.jb.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;

/**
 * The exceptions that led to another one, in the order they were appended.
 */
public class ExceptionChain implements Serializable {
  private final Vector chain = new Vector();

  public void append(Throwable ex) {
    chain.addElement(ex);
  }

  /**
   * The message of the innermost cause, or of the exception itself when it has none.
   */
  public static String getOriginalMessage(Throwable ex) {
    // First follows the earliest appended exception down each chain, then the standard cause
    // chain.
    while (ex instanceof ChainedException && ((ChainedException) ex).getExceptionChain() != null
           && ((ChainedException) ex).getExceptionChain().chain.size() > 0) {
      ex = (Throwable) ((ChainedException) ex).getExceptionChain().chain.firstElement();
    }
    // Stops at an exception that reports itself as its own cause.
    while (ex.getCause() != null && ex.getCause() != ex) {
      ex = ex.getCause();
    }
    // With no message, falls back to toString(), which then is the class name.
    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
  }

  /**
   * Prints only the chained exceptions, in append order, not the exception that holds the chain.
   */
  public void printStackTrace(PrintStream stream) {
    for (int i = 0; i < chain.size(); ++i) {
      ((Throwable) chain.elementAt(i)).printStackTrace(stream);
    }
  }

  public void printStackTrace(PrintWriter writer) {
    for (int i = 0; i < chain.size(); ++i) {
      ((Throwable) chain.elementAt(i)).printStackTrace(writer);
    }
  }
}
