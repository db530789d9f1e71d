/*
 * Streamable wrapper around one CertInitialContextToken; reading, writing and the type code are
 * all handed to CertInitialContextTokenHelper.
 */
package com.borland.security.csiv2;

public final class CertInitialContextTokenHolder implements org.omg.CORBA.portable.Streamable
{
    public com.borland.security.csiv2.CertInitialContextToken value;

    public CertInitialContextTokenHolder()
    {
    }

    public CertInitialContextTokenHolder(com.borland.security.csiv2.CertInitialContextToken _initial)
    {
        value = _initial;
    }

    /**
     * Replaces the value reference with whatever the helper reads from the stream.
     */
    public void _read(org.omg.CORBA.portable.InputStream in)
    {
        value = com.borland.security.csiv2.CertInitialContextTokenHelper.read(in);
    }

    public void _write(org.omg.CORBA.portable.OutputStream out)
    {
        com.borland.security.csiv2.CertInitialContextTokenHelper.write(out,value);
    }

    public org.omg.CORBA.TypeCode _type()
    {
        return com.borland.security.csiv2.CertInitialContextTokenHelper.type();
    }
}
