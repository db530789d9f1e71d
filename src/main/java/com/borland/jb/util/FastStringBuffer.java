/*
 * Wraps a StringBuilder whose append methods return this wrapper so calls chain, and toString
 * returns the accumulated text.
 */
package com.borland.jb.util;

/**
 * An unsynchronized string buffer.
 */
public class FastStringBuffer {
  private final StringBuilder buffer;

  public FastStringBuffer() {
    buffer = new StringBuilder();
  }

  public FastStringBuffer(String text) {
    buffer = new StringBuilder(text);
  }

  public FastStringBuffer append(String text) {
    buffer.append(text);
    return this;
  }

  public FastStringBuffer append(char c) {
    buffer.append(c);
    return this;
  }

  public String toString() {
    return buffer.toString();
  }
}
