/*
 * Works out which JDataStore license is in effect and how many users it allows. The first call to
 * any query method runs initLicense, which builds a LicenseManager, searches the class path and a
 * folder under the user's home for key files, and folds the keys it finds into one current key, a
 * combined feature mask and a user limit. Keys are merged pairwise: pickBetterKey chooses between
 * the current key and the next one by featureOrder, then addKey decides whether their limits add
 * up or replace each other. The static accessors reach the instance held by DataStore, and the
 * description and print methods turn this state into resource-bundle text.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.io.FileUtil;
import com.borland.product.LicenseKey;
import com.borland.product.LicenseManager;
import com.borland.product.LicenseStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public class JdsLicense {
  // feature values in order of preference, used by pickBetterKey
  private final int[] featureOrder = {1, 2, 0, 3};
  String licenseErrors;
  private boolean usageReported;
  // license file variables
  private int licenseLimit, featureMask;
  private LicenseKey licenseKey;
  private LicenseManager licenseManager;
  private static String logPrefix = "JDataStore" + ":  ";

  public static final LicenseKey getLicenseKey() {
    return DataStore.getJdsLicense().getCurrentKey();
  }

  public static final LicenseKey[] getLicenseKeys(LicenseStore store) {
    return DataStore.getJdsLicense().licenseManager.findKeys(store);
  }

  public static final LicenseStore getLicenseStore() {
    return DataStore.getJdsLicense().getWritableLicenseStore();
  }

  boolean isTrialLicense() {
    initLicense();
    return licenseKey.isTrial();
  }

  String getLicenseText() {
    initLicense();
    return licenseManager.getLicenseText("jdatastore_license.txt");
  }

  LicenseStore getWritableLicenseStore() {
    initLicense();
    return licenseManager.findWritableLicenseStore();
  }

  LicenseKey getCurrentKey() {
    initLicense();
    return licenseKey;
  }

  final int computeLimit(LicenseKey key) {
    int limit = 0;
    if (key != null) {
      // determine the features
      int features = key.getFeatures() & 0xf;
      // This bit means unlimited (-1) whatever the count bits hold.
      if ( (key.getFeatures() & 0x20000000) > 0) {
        limit = -1;
      }
      else {
        // Bits 4 to 11 carry the user count; for example, features 0x052 give a limit of 5 and
        // feature value 2.
        limit = (key.getFeatures() & 0xff0)
            >> 4;
      }
      if (limit == 0) {
        // default limit when the key carries none (-1 is unlimited)
        switch (features) {
          case 0:
          case 3:
            limit = 2;
            break;
          case 1:
            limit = -1;
            break;
          case 2:
            limit = 8;
            break;
          default:
            // Unknown features with no count give 0, which makes isWithinLimit false for any
            // non-negative user count.
            limit = 0;
        }
      }
    }
    return limit;
  }

  final int getDaysLeft() {
    initLicense();
    if (licenseKey == null) {
      return 0;
    }

    return licenseKey.getDaysLeft();
  }

  final int getMaxUsers() {
    initLicense();
    return licenseLimit == -1 ?
           Integer.MAX_VALUE : licenseLimit;
  }

  final boolean isWithinLimit(int users) {
    initLicense();
    // The test is strict, so with a limit of 2, isWithinLimit(1) is true and isWithinLimit(2) is
    // false.
    return licenseLimit == -1 || users < licenseLimit;
  }

  final void printLicenseInfo(PrintStream out) {
    getDaysLeft();
    if (isTrialLicense()) {
      printStatus(out);
    }
    else if (featureMask == 2) {
      printStatus(out);
      out.println(logPrefix + "" + Res.bundle.getString(88));
      String company = licenseKey.getLicensedCompany();
      if (company == null) {
        company = "";
      }
      out.println(logPrefix +
                  Res.bundle.format(70, logPrefix + "" +
                               licenseKey.getLicensedName(),
                               logPrefix + "" + company));
    }
  }

  final boolean isPaidLicense() {
    // featureMask is the OR of the features of every accepted key, so 2 here means only feature-2
    // keys were loaded.
    return !isTrialLicense() && featureMask != 2;
  }

  static String getNoLicenseText() {
    return Res.bundle.getString(129);
  }

  public String getDescription(LicenseKey key) {
    // Only feature values 0, 1 and 2 get a description; any other value returns the empty string.
    int features = key.getFeatures() & 0xf;
    String desc = "";
    int keyword = -1;
    if (features == 0) {
      keyword = 118;
    }
    else if (features == 1) {
      keyword = 138;
    }
    else if (features == 2) {
      keyword = 56;
    }
    if (keyword != -1) {
      String product = Res.bundle.getString(keyword);
      int limit = computeLimit(key);
      if (limit == -1) {
        desc = Res.bundle.format(113, product);
      }
      else {
        desc = Res.bundle.format(103, product, new Integer(limit));
      }
      if (key.isTrial()) {
        int daysLeft = key.getDaysLeft();
        // A trial key with no days left, one day left, or more days left each gets its own
        // message, and only the last one includes the day count.
        if (daysLeft <= 0) {
          desc = Res.bundle.format(13, desc);
        }
        else if (daysLeft < 2) {
          desc = Res.bundle.format(114, desc);
        }
        else {
          desc = Res.bundle.format(137, desc,
                              Integer.toString(daysLeft));
        }
      }
      return desc;
    }
    return desc;
  }

  private void printStatus(PrintStream out) {
    out.println(logPrefix +
                (licenseKey != null ? getDescription(licenseKey) :
                 getNoLicenseText()));
    out.println(logPrefix + "" +
                Res.bundle.getString(33));
  }

  private void loadKeys(LicenseKey[] keys) {
    int length = keys.length;
    licenseLimit = 0;
    licenseKey = null;
    if (length > 0) {
      addKey(keys[0]);
      for (int i = 1; i < length; i++) {
        // Each key competes with the current one. When the current key wins, addKey returns at
        // once because it is already loaded. Ties go to the new key, so keys of equal preference
        // are each added.
        addKey(pickBetterKey(licenseKey, keys[i]));
      }
    }
  }

  private void addKey(LicenseKey key) {
    // Expired keys and the key that is already current add nothing.
    if (key == null || licenseKey == key || key.getDaysLeft() <= 0) {
      return;
    }
    int features = key.getFeatures() & 0xf;

    // when the flag bit of the new key differs from the keys already loaded,
    // a flagged key is ignored and an unflagged key resets the limit
    if (licenseLimit != 0 && hasFlagBit(featureMask) != hasFlagBit(features)) {
      if (hasFlagBit(features)) {
        return;
      }
      else {
        licenseLimit = 0;
      }
    }
    // Bits build up across keys; loading feature 1 and then feature 2 gives a mask of 3, which
    // stops later limits from being summed below.
    featureMask |= features;
    int limit = computeLimit(key);
    // limits of keys with feature 1 add up unless the current limit is
    // unlimited; otherwise the limit of the new key replaces the old one
    if (licenseLimit != -1 &&
        featureMask == 1 &&
        features == 1 &&
        limit >= 0) {
      // For example, keys with features 0x051 and 0x031 give limits 5 and 3, so together they
      // allow 8 users.
      licenseLimit += computeLimit(key);
    }
    else {
      licenseLimit = computeLimit(key);
    }
    licenseKey = key;
  }

  private boolean hasFlagBit(int features) {
    // Feature values 2 and 3 have this bit set.
    return (features & 2) == 2;
  }

  private LicenseKey pickBetterKey(LicenseKey currentKey, LicenseKey newKey) {
    if (currentKey == null) {
      return newKey;
    }
    LicenseKey best = currentKey;
    // the key whose features come first in featureOrder wins; features not
    // in the list lose to any features on the list
    int oldFeatures = currentKey.getFeatures() &
                      0xf;
    int newFeatures = newKey.getFeatures() &
                      0xf;
    int length = featureOrder.length;
    int indexA = -1;
    int indexB = -1;
    for (int i = 0; i < length; i++) {
      if (featureOrder[i] == oldFeatures) {
        indexA = i;
      }
      if (featureOrder[i] == newFeatures) {
        indexB = i;
      }
      if (indexA != -1 && indexB != -1) {
        break;
      }
    }
    // if one or both are not valid, pick one that is...
    if (indexA != -1 && indexB != -1) {
      if (indexA == indexB) {
        best = newKey;
      }
      else {
        // The lower index in featureOrder is preferred.
        best = indexA <= indexB ? currentKey : newKey;
      }
    }
    else if (indexA != -1) {
      best = currentKey;
    }
    else if (indexB != -1) {
      best = newKey;
    }
    // When neither feature is on the list, the current key is kept.
    return best;
  }

  /**
   * Initialize license settings (if not already). Can be called repeatedly.
   */
  private void initLicense() {
    if (licenseManager == null) {
      licenseManager = new LicenseManager();
      licenseManager.setProductId(103);
      licenseManager.setMaxProductId(300);
      licenseManager.setSeed( -403099198);
      licenseManager.setFileName("jdatastore.license");
      // search the class path and the .jdatastore6 folder in the user's home
      String searchPath = "" + FileUtil.getClassPath() +
          File.pathSeparator +
          System.getProperties().getProperty("user.home") +
          File.separator + ".jdatastore6";
      licenseManager.setSearchPath(searchPath);
      Vector errors = new Vector();
      try {
        LicenseKey[] keys = licenseManager.findKeys(errors);
        loadKeys(keys);
      }
      catch (IOException ex) {
        DataSetException.IOException(ex);
      }
      if (licenseKey != null) {
        if (!usageReported) {
          // printLicenseInfo calls back into initLicense, which returns immediately because
          // licenseManager is already set.
          printLicenseInfo(System.out);
          usageReported = true;
        }
      }
      else {
        // With no usable key, the limit of 0 denies every user count, and the error text appends
        // each collected error on its own line.
        featureMask = -1;
        licenseLimit = 0;
        licenseErrors = Res.bundle.getString(80);
        for (int i = 0; i < errors.size(); i++) {
          licenseErrors += errors.elementAt(i);
          licenseErrors += '\n';
        }
        System.err.println(licenseErrors);
      }
    }
  }
}
