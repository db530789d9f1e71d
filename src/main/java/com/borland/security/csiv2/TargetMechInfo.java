package com.borland.security.csiv2;

import com.borland.security.spi.AuthenticationMechanism;
import com.borland.security.spi.Target;
import com.borland.security.util.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CSIIOP.ServiceConfiguration;

/**
 * The TargetMechInfo class holds a target together with one of its
 * compound security mechanisms, the mechanism OID taken from that
 * mechanism, an AuthContext object and a list of bids.
 */
public class TargetMechInfo implements Comparable
{
    private transient CompoundSecMechValue _csmv=null;
    private transient AuthenticationMechanism _mechanism=null;
    private transient Target _target=null;
    private transient Object _auth_context;
    private transient ArrayList _bids;

    private ObjectIdentifier _oid;
    private byte [] _target_bytes;

    /**
     * Sole constructor.
     */
    public TargetMechInfo(Target p_target,
                          CompoundSecMechValue p_csmv, Object p_auth_context)
    {
        // The CSMV is required because the mechanism OID is read from it immediately; its AS
        // mechanism must be an ASMechImpl or a ClassCastException follows.
        if( p_csmv == null){
            throw( new IllegalArgumentException( "Null CSMV" ));
        }

        _csmv = p_csmv;
        // The OID is captured once here; later changes to the CSMV's AS mechanism do not update
        // it.
        _oid = ((ASMechImpl) p_csmv.as_mech()).getMechOID();
        _auth_context = p_auth_context;
        _target=p_target;
    }

    public ObjectIdentifier getMechOID()
    {
        return _oid;
    }

    /**
     * return the mechanismOID as a String.
     * @return mechanismOID retrieved from the AS mechanism
     */
    public String getMechanismOID()
    {
        return _oid.toString();
    }

    public CompoundSecMechValue getCSMV() {
        return _csmv;
    }

    public GSSNTExportedName getTargetName()
    {
        return _csmv.as_mech().target_name();
    }


    public void setBids( ArrayList p_bids )
    {
        _bids = p_bids;
    }

    public ArrayList getBids()
    {
        return _bids;
    }

    /**
     * return the AuthContext Object
     */
    public Object getAuthContext()
    {
        return _auth_context;
    }

    /**
     * set the AuthContext Object
     * @param p_authContext The AuthContext object
     */
    public void setAuthContext( Object p_authContext )
    {
        _auth_context = p_authContext;
    }

    /**
     * return the bytes value of the target name
     */
    public byte[] getTargetBytes() {
        // The encoded target name is computed on first use and cached; getTargetOID and
        // getTargetOIDBytes fill the same cache.
        if( _target_bytes == null )
            _target_bytes = _csmv.as_mech().target_name().getEncoded();
        return _target_bytes;
    }

    //Return the mechanism OID from the target name of this target
    public ObjectIdentifier getTargetOID() {
        if( _target_bytes == null )
            _target_bytes = _csmv.as_mech().target_name().getEncoded();

        // Any failure parsing the cached bytes, including an empty or malformed name, yields null
        // rather than an exception.
        try{
            return new GSSNTExportedNameImpl( _target_bytes).getMechOID();
        }
        catch( Exception e) {
            return null;
        }

    }

    //Return the mechanism OID bytes from the target name of this target
    public byte[] getTargetOIDBytes() {
        if( _target_bytes == null )
            _target_bytes = _csmv.as_mech().target_name().getEncoded();

        try{
            return new GSSNTExportedNameImpl( _target_bytes).getMechanismOID();
        }
        catch( Exception e) {
            return null;
        }

    }

    public Target getTarget()
    {
        return _target;
    }

    /**
     * Is the given naming mechanism supported by this target.
     *
     * @param oid the oid of the naming mech
     * @return boolean indicating mech is supported
     */
    public boolean supportsNamingMech( byte [] oid)
    {
        // Without a SAS mechanism, or with no listed naming mechanism equal to oid, the answer is
        // false.
        if (this._csmv != null){

            SASMechValue sas = _csmv.sas_mech();

            if (sas != null){
                byte [][] nM = sas.getSupportedNamingMechanisms();

                for (int i = 0; i < nM.length; i++){
                    if (Arrays.equals(nM[i], oid)){
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * does this target support the specified identity type
     *
     * @param type the type in question
     * @return boolean indicating support for this type is supported.
     */
    public boolean supportsIdentityType(int type)
    {
        boolean result = false;
        SASMechValue sas = _csmv.sas_mech();
        if (sas != null){

            // Every bit of type must be supported; for example type 6 against supported types 2
            // gives false, and type 0 is always supported.
            result = ((type & sas.getSupportedIdentityTypes()) == type);
        }
        return result;
    }

    /**
     * does this target require delegation by the client
     * @return indicates delegation required
     */
    public boolean requiresDelegationByClient()
    {
        SASMechValue sas = _csmv.sas_mech();
        if (sas != null){
            // 0x800 is the DelegationByClient association option
            return ((sas.target_requires() & 0x800) ==
                    2048);
        }
        return false;
    }

    /**
     * does this target support delegation by the client
     * @return indicates delegation supported
     */
    public boolean supportsDelegationByClient()
    {
        SASMechValue sas = _csmv.sas_mech();
        if (sas != null){
            // Tests the same 0x800 bit as requiresDelegationByClient, but in target_supports.
            return ((sas.target_supports() & 0x800) ==
                    2048);
        }
        return false;
    }

    /**
     * return the service configuration
     * @return list of service configurations
     */
    public ServiceConfiguration[] getServiceConfiguration()
    {
        if (_csmv != null){
            SASMechValue sas = _csmv.sas_mech();
            if (sas != null){
                return sas.getPrivilegeAuthorities();
            }
        }
        // Null, not an empty array, means there is no SAS mechanism to ask.
        return null;
    }

    /**
     * equals
     */
    public boolean equals( Object obj )
    {
        if( obj == null )
            return false;
        if( obj == this )
            return true;
        if( obj instanceof TargetMechInfo ) {
            TargetMechInfo tmi = (TargetMechInfo)obj;
            // Equality uses only target_requires and the auth context, not the OID or target; a
            // null auth context here throws NullPointerException.
            if( _csmv.target_requires() == tmi._csmv.target_requires() &&
                _auth_context.equals( tmi._auth_context ))
                return true;
        }
        return false;
    }

    /**
     * comparable interface implementation
     */
    public int compareTo(Object obj) {
        if( obj == null )
            return -1;
        if( obj == this )
            return 0;
        if( obj instanceof TargetMechInfo ) {
            TargetMechInfo tmi = (TargetMechInfo)obj;
            // Entries are ordered by the hash code of their auth contexts, then by
            // target_requires.
            int h = _auth_context.hashCode(), th = tmi._auth_context.hashCode();
            if( h != th )
                return h > th ? 1 : -1;
            if( _csmv.target_requires() > tmi._csmv.target_requires() )
                return 1;
            if( _csmv.target_requires() == tmi._csmv.target_requires() )
                return 0;
        }
        return -1;
    }

}
