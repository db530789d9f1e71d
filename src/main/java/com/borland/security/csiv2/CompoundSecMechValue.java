/*
 * Describes one compound security mechanism as its transport, authentication and SAS parts, with
 * conversion to the CSIIOP CompoundSecMech form and a readable dump.
 */
package com.borland.security.csiv2;

import com.inprise.vbroker.IOP.ComponentValue;

import org.omg.CSIIOP.CompoundSecMech;

public interface CompoundSecMechValue
    extends com.borland.security.csiv2.Mechanism
{
    ComponentValue transport_mech();
    com.borland.security.csiv2.ASMechValue as_mech(); 
    com.borland.security.csiv2.SASMechValue sas_mech();

    CompoundSecMech toContext();

    String prettyPrint();
}
