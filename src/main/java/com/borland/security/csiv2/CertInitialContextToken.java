/*
 * Holds a keystore file name, a keystore password, a key alias, an alias password and a usage code
 * as an IDL entity. toString and equals each keep their own lazily created table keyed by the
 * calling thread, so a call that re-enters the same object on the same thread stops instead of
 * recursing. toString masks both password arrays, while equals compares them byte by byte.
 */
package com.borland.security.csiv2;

public final class CertInitialContextToken implements org.omg.CORBA.portable.IDLEntity
{
    public java.lang.String keystorefile;
    public byte[] keystorepass;
    public java.lang.String alias;
    public byte[] aliaspass;
    public short usage;

    /**
     * Strings start empty while both password arrays stay null and usage is 0, so toString prints
     * {null} for each array.
     */
    public CertInitialContextToken() 
    {
        keystorefile = "";
        alias = "";
    }

    /**
     * The arguments are assigned as given, array references included, so later changes to the
     * caller's arrays show through this object.
     */
    public CertInitialContextToken(java.lang.String _a1, byte[] _a2, java.lang.String _a3, byte[] _a4, short _a5)
    {
        keystorefile = _a1;
        keystorepass = _a2;
        alias = _a3;
        aliaspass = _a4;
        usage = _a5;
    }

    // Per-thread guard against endless recursion on cyclic structures
    private transient java.util.Hashtable _printMap = null;

    /**
     * Renders every field; both password arrays are masked, one asterisk per byte.
     */
    public java.lang.String toString() 
    {
        StringBuffer _value = new StringBuffer("struct com.borland.security.csiv2.CertInitialContextToken {");

        Thread _t = Thread.currentThread();

        boolean _cycleStart = false;

        // Double-checked creation: only the call that creates the table sets _cycleStart, and that
        // call skips the re-entry check below.
        if(_printMap == null)
        {
        
            synchronized(this)
            {
        
                if(_printMap == null)
                {
            
                    _cycleStart = true;
            
                    _printMap = new java.util.Hashtable();
                }
            }
        }

        // An entry for this thread means toString is already running on this object higher up the
        // same thread's stack, so the output is cut short as "...}".
        if(!_cycleStart && _printMap.get(_t) != null)
        {
            _value.append("...}");
            return _value.toString();
        }

        _printMap.put(_t,this);
        _value.append("\n");
        _value.append("java.lang.String keystorefile=");
        // A null string is appended as the bare text null; otherwise the value is wrapped in
        // double quotes.
        _value.append(keystorefile != null ? "\"" + keystorefile + "\"" : (java.lang.String)null);
        _value.append(",\n");
        _value.append("byte[] keystorepass=");
        _value.append("{");

        if(keystorepass == null)
        {
            _value.append(keystorepass);
        }
        else
        {
            // Each byte becomes one asterisk, with commas only between them: a 3-byte password
            // gives {*,*,*}, and an empty array gives {}.
            for(int i = 0; i < keystorepass.length; i++)
            {
                _value.append("*");
    
                if(i < keystorepass.length-1)
                    _value.append(",");
            }
        }

        _value.append("}");
        _value.append(",\n");
        _value.append("java.lang.String alias=");
        _value.append(alias != null ? "\"" + alias + "\"" : (java.lang.String)null);
        _value.append(",\n");
        _value.append("byte[] aliaspass=");
        _value.append("{");

        if(aliaspass == null)
        {
            _value.append(aliaspass);
        }
        else
        {
            for(int i = 0; i < aliaspass.length; i++)
            {
                _value.append("*");
    
                if(i < aliaspass.length-1)
                    _value.append(",");
            }
        }

        _value.append("}");
        _value.append(",\n");
        _value.append("short usage=");
        _value.append(usage);
        _value.append("\n");

        _printMap.remove(_t);
        _value.append("}");
        return _value.toString();
    }

    /**
     * Re-entry table for equals, created and checked the same way as _printMap.
     */
    private transient java.util.Hashtable _cmpMap = null;

    public boolean equals(java.lang.Object _obj) 
    {
        if(this == _obj) 
            return true;

        if(_obj == null) 
            return false;

        Thread _t = Thread.currentThread();

        boolean _cycleStart = false;

        if(_cmpMap == null)
        {
            synchronized(this)
            {
                if(_cmpMap == null)
                {
                    _cycleStart = true;
                    _cmpMap = new java.util.Hashtable();
                }
            }
        }

        // If this thread is already comparing this object, the nested call is true only when it is
        // handed the very object recorded for the outer comparison.
        if(!_cycleStart)
        {
            java.lang.Object _val = null;

            if((_val = _cmpMap.get(_t)) != null)
                return _obj == _val;
        }


        // Objects of any other class are unequal, even if they carry the same field values.
        if(_obj instanceof com.borland.security.csiv2.CertInitialContextToken)
        {
            // Records the object under comparison for this thread; the entry is removed once all
            // fields have been checked.
            _cmpMap.put(_t,_obj);

            com.borland.security.csiv2.CertInitialContextToken _cmp = (com.borland.security.csiv2.CertInitialContextToken)_obj;
            boolean _result = true;

            // Strings match when both are null, or when both are non-null and equal.
            _result = keystorefile==_cmp.keystorefile||(keystorefile!=null&&_cmp.keystorefile!=null&&keystorefile.equals(_cmp.keystorefile));

            if(_result) 
            {
                // Two null arrays are equal; a null on only one side is not.
                _result = keystorepass == _cmp.keystorepass || (keystorepass != null && _cmp.keystorepass != null && keystorepass.length == _cmp.keystorepass.length);

                // The loop runs only while the lengths and earlier bytes matched; for example,
                // {1,2} against {1,3} turns false at index 1.
                for(int i = 0; _result && keystorepass != null && i < keystorepass.length; i++)
                {
                    _result = keystorepass[i] == _cmp.keystorepass[i];
                }
            }

            if(_result) 
            {
                _result = alias==_cmp.alias||(alias!=null&&_cmp.alias!=null&&alias.equals(_cmp.alias));
            }

            if(_result) 
            {
                // Same as keystorepass: nulls are compared without dereferencing.
                _result = aliaspass == _cmp.aliaspass || (aliaspass != null && _cmp.aliaspass != null && aliaspass.length == _cmp.aliaspass.length);

                for(int i = 0; _result && aliaspass != null && i < aliaspass.length; i++)
                {
                    _result = aliaspass[i] == _cmp.aliaspass[i];
                }
            }

            if(_result) 
            {
                // usage is compared last, and only after all four earlier fields matched.
                _result = usage == _cmp.usage;
            }


            _cmpMap.remove(_t);

            return _result;
        }
        else
            return false;
    }
}
