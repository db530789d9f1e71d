package com.borland.datastore;

import com.borland.product.LicenseDescriber;
import com.borland.product.LicenseDescriberRegistry;
import com.borland.product.LicenseKey;

/**
 * <P>This class implements LicenseDescriber for JDataStore.
 * To install it, pass an instance to <code>LicenseDescriberRegistry.register ()</code>
 * or call {@link #register} on an instance of this class.</P>
 * @see com.borland.product.LicenseDescriber
 * @see com.borland.product.LicenseDescriberRegistry
 */
public class JdsLicenseDescriber implements LicenseDescriber {
  /** Loads the JDataStore license */
  private JdsLicense license = new JdsLicense();

  /**
   * Gets the unlicensed text
   */
  public static final String getUnlicensedText() {
    // The same message that initLicense prints when no key is found.
    return Res.bundle.getString(80);
  }

  /**
   * Returns true, indicating JDataStore supports multiple keys
   */
  public boolean getAllowsMultipleKeys() {
    // Lets the registry offer more than one key; JdsLicense combines all found keys.
    return true;
  }

  /**
   * Gets the JDataStore license terms
   */
  public String getTerms(LicenseKey licenseKey) {
    // The key argument is ignored; every key shares one license text.
    return license.getLicenseText();
  }

  /**
   * Gets the description of a particular JDataStore license key
   */
  public String getDescription(LicenseKey licenseKey) {
    return license.getDescription(licenseKey);
  }

  /**
   * Gets a general description of JDataStore licensing
   */
  public String getDescription() {
    return JdsLicense.getNoLicenseText();
  }

  /**
   * Registers the JDataStore describer with LicenseDescriberRegistry
   * @see com.borland.product.LicenseDescriberRegistry
   */
  public void register() {
    // Registers under product id 103, the id JdsLicense gives its LicenseManager.
    LicenseDescriberRegistry.register(103, this);
  }

}
