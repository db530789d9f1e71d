/*
 * Stand-in for the licence-key library this program was built against, which cannot be had.
 * It has only the members the program calls, and it never finds a licence key.
 */
package com.borland.product;

public interface LicenseDescriber {
  boolean getAllowsMultipleKeys();

  String getTerms(LicenseKey key);

  String getDescription(LicenseKey key);

  String getDescription();
}
