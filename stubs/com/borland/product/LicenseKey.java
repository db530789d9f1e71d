/*
 * Stand-in for the licence-key library this program was built against, which cannot be had.
 * It has only the members the program calls, and it never finds a licence key.
 */
package com.borland.product;

public abstract class LicenseKey {
  public abstract int getFeatures();

  public abstract int getDaysLeft();

  public abstract boolean isTrial();

  public abstract String getKey();

  public abstract String getLicenseDescription();

  public abstract String getLicensedName();

  public abstract String getLicensedCompany();
}
