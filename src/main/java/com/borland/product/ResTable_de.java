package com.borland.product;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
    private static final String theseStrings[] = {
/*00*/ "Besch\u00e4digte Lizenzdatei", 
/*01*/ "Es wurden keine Lizenzinformationen gefunden. Die Lizenzbestimmungen finden Sie in der Produktdokumentation."
      };

    public ResTable_de() {
        strings = theseStrings;
    }

/**
 * Returns the package signature of this class.
 *
 * @return the package signature of this class.
 */
public static String getId() { return "package com.borland.product;"+" de res"; }

/**
 * Returns the CRC checksum of this class.
 *
 * @return the CRC checksum of this class.
 */
public static long getCRC32() { return 4232287049L; }

public static final String signature = "";

}
