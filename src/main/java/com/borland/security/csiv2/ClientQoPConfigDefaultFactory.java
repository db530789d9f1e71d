/*
 * Value factory that unmarshals a ClientQoPConfig by giving the stream an empty
 * ClientQoPConfigImpl to fill, and that builds new configs from a transport code and a trust flag.
 */
package com.borland.security.csiv2;

public class ClientQoPConfigDefaultFactory implements ClientQoPConfigValueFactory
{
    public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream _in)
    {
        return _in.read_value(new com.borland.security.csiv2.ClientQoPConfigImpl());
    }

    public com.borland.security.csiv2.ClientQoPConfig create(short a1, boolean a2)
    {
        return new com.borland.security.csiv2.ClientQoPConfigImpl(a1,a2);
    }
}
