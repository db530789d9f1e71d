package com.borland.jb.util;

/**
 * An exception that carries a chain of other exceptions.
 */
public interface ChainedException {
  /**
   * May return null; getOriginalMessage treats null as an empty chain.
   */
  ExceptionChain getExceptionChain();
}
