/*
 * Stand-in for the licence-key library this program was built against, which cannot be had.
 * It has only the members the program calls, and it never finds a licence key.
 */
package com.borland.product;

import java.util.Hashtable;

public class LicenseDescriberRegistry {
  private static final Hashtable describers = new Hashtable();

  public static void register(int productId, LicenseDescriber describer) {
    describers.put(Integer.valueOf(productId), describer);
  }
}
