/*
 * Value type carrying a client transport code and a trust-in-target flag, marshalled as a short
 * followed by a boolean. ClientQoPConfigImpl supplies the concrete instances, and
 * ClientQoPPolicyImpl validates the pair when a policy is built.
 */
package com.borland.security.csiv2;

public abstract class ClientQoPConfig implements org.omg.CORBA.portable.StreamableValue
{
    public short transport;
    public boolean trustInTarget;

    public String toString() 
    {
        StringBuffer _value = new StringBuffer("valuetype com.borland.security.csiv2.ClientQoPConfig {");

        _value.append("\n");
        _value.append("short transport=");
        _value.append(transport);
        _value.append(",\n");
        _value.append("boolean trustInTarget=");
        _value.append(trustInTarget);
        _value.append("\n");
        _value.append("}");
        return _value.toString();
    }

    public boolean equals(Object _obj) 
    {
        if(this == _obj) return true;
        if(_obj == null) return false;
        // An instance of any ClientQoPConfig subclass with the same two field values is equal,
        // whatever its concrete class.
        if(_obj instanceof com.borland.security.csiv2.ClientQoPConfig)
        {
            com.borland.security.csiv2.ClientQoPConfig _cmp = (com.borland.security.csiv2.ClientQoPConfig)_obj;
            boolean _result = true;

            _result = transport == _cmp.transport;
            if(_result) _result = trustInTarget == _cmp.trustInTarget;
            return _result;
        }
        else
            return false;
    }

    public org.omg.CORBA.TypeCode _type()
    {
        return com.borland.security.csiv2.ClientQoPConfigHelper.type();
    }

    /**
     * The field order here must match _write, because the stream carries no field names.
     */
    public void _read(org.omg.CORBA.portable.InputStream _in)
    {
        transport = _in.read_short();
        trustInTarget = _in.read_boolean();
    }

    public void _write(org.omg.CORBA.portable.OutputStream _out)
    {
        _out.write_short(transport);
        _out.write_boolean(trustInTarget);
    }

    /**
     * Single repository id used for truncation; the same array instance is returned to every
     * caller.
     */
    private static String[] _truncatable_ids = new String[] {
        "IDL:borland.com/csiv2/ClientQoPConfig:1.0"
    };
    public String[] _truncatable_ids() {
        return _truncatable_ids;
    }
}
