/*
 * SAS-layer mechanism that offers its CSIIOP context form, its privilege authorities, its naming
 * mechanisms as byte arrays and an int of supported identity types.
 */
package com.borland.security.csiv2;

import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;

public interface SASMechValue
    extends com.borland.security.csiv2.Mechanism 
{
    SAS_ContextSec toContext();

    ServiceConfiguration[] getPrivilegeAuthorities();

    byte[][] getSupportedNamingMechanisms();

    int getSupportedIdentityTypes();

    String prettyPrint();
}
