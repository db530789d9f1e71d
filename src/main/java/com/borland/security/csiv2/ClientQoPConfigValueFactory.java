/*
 * Value factory contract that adds creation from a transport code and a trust flag.
 */
package com.borland.security.csiv2;

public interface ClientQoPConfigValueFactory extends org.omg.CORBA.portable.ValueFactory
{
    com.borland.security.csiv2.ClientQoPConfig create(short a1, boolean a2);
}
