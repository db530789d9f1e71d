package com.borland.security.csiv2;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Management interface for an object-specific access policy.
 */
public interface ObjectAccessPolicy extends IDLEntity
{
    /**
     * Return the array of role names required to perform an operation.
     */
    String[] getRequiredRoles(String method);

    /**
     * Return the run as role for an operation.
     */
    String getRunAsRole(String method);
}
