/*
 * Defines the three transport codes 0, 1 and 2 that ClientQoPPolicyImpl accepts, plus read access
 * to the policy's config.
 */
package com.borland.security.csiv2;

public interface ClientQoPPolicyOperations
    extends org.omg.CORBA.PolicyOperations    
{
    public static final short CLEAR_ONLY = 0;
    public static final short SECURE_ONLY = 1;
    public static final short USE_ANY = 2;

    // Read-only configuration object
    com.borland.security.csiv2.ClientQoPConfig config();
}
