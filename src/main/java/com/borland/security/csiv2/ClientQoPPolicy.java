package com.borland.security.csiv2;

/**
 * Policy for client-side transport Quality of Protection choices.
 */

public interface ClientQoPPolicy
    extends org.omg.CORBA.LocalInterface, com.borland.security.csiv2.ClientQoPPolicyOperations, org.omg.CORBA.Policy, org.omg.CORBA.portable.IDLEntity
{
}
