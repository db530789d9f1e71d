/*
 * Concrete ClientQoPConfig with an empty constructor for unmarshalling and a constructor that sets
 * both fields directly.
 */
package com.borland.security.csiv2;

public class ClientQoPConfigImpl extends com.borland.security.csiv2.ClientQoPConfig
{
    public ClientQoPConfigImpl()
    {
    }

    public ClientQoPConfigImpl(short a1, boolean a2)
    {
        transport = a1;
        trustInTarget = a2;
    }
}
