package com.borland.security.csiv2;

import org.omg.CORBA.portable.ValueBase;

/**
 * The interface definition for the exported name CSI SAS identity object
 * type.
 */
public interface GSSNTExportedName
    extends ValueBase
{
    /**
     * Return the (mechanism-independent) byte encoding of the exported value.
     *
     * @return The encoded form of this exported value.
     */
    byte[]  getEncoded();

    /**
     * Return the name value.
     *
     * @return Name value.
     */
    byte[]  getName();

    /**
     * Return the mechanism oid value.
     *
     * @return mechanism OID bytes.
     */
    byte[]  getMechanismOID();
}
