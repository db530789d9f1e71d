/*
 * Stand-in for the licence-key library this program was built against, which cannot be had.
 * It has only the members the program calls, and it never finds a licence key.
 */
package com.borland.product;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class LicenseManager {
  private int productId;
  private String fileName;
  private String searchPath;

  public void setProductId(int productId) {
    this.productId = productId;
  }

  public void setMaxProductId(int maxProductId) {
  }

  public void setSeed(int seed) {
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setSearchPath(String searchPath) {
    this.searchPath = searchPath;
  }

  /**
   * Finds no key: the reason is appended to errors.
   */
  public LicenseKey[] findKeys(Vector errors) throws IOException {
    errors.addElement("No licence key for product " + productId + " (" + fileName + ") in " + searchPath
                      + ": this build has no licence-key library.");
    return new LicenseKey[0];
  }

  public LicenseKey[] findKeys(LicenseStore store) {
    return new LicenseKey[0];
  }

  /**
   * There is no writable licence store.
   */
  public LicenseStore findWritableLicenseStore() {
    return null;
  }

  /**
   * The text of a resource on the class path, or null when there is none.
   */
  public String getLicenseText(String resourceName) {
    try {
      InputStream in = LicenseManager.class.getClassLoader().getResourceAsStream(resourceName);
      if (in == null)
        return null;
      try {
        return new String(in.readAllBytes(), "UTF-8");
      }
      finally {
        in.close();
      }
    }
    catch (IOException ex) {
      return null;
    }
  }
}
