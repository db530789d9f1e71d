/*
 * Wraps a ClientQoPConfig extracted from an Any as a client quality-of-protection policy and
 * rejects unaccepted combinations at construction.
 */
package com.borland.security.csiv2;

public class ClientQoPPolicyImpl
    extends com.inprise.vbroker.poa.PolicyImpl
    implements com.borland.security.csiv2.ClientQoPPolicy
{
    public ClientQoPPolicyImpl(org.omg.CORBA.Any value)
        throws org.omg.CORBA.PolicyError
    {
        super (new String [] {com.borland.security.csiv2.ClientQoPPolicyHelper.id()}, 1447646097);
        _config = com.borland.security.csiv2.ClientQoPConfigHelper.extract(value);
            // Transport 0 (CLEAR_ONLY) is refused when trustInTarget is set, 1 and 2 accept either
            // flag, and any other value, such as 3, fails as unsupported.
            switch (_config.transport)
              {
              case CLEAR_ONLY:
                if (_config.trustInTarget)
                    throw new org.omg.CORBA.PolicyError("Clear transport can not trust in any target", org.omg.CORBA.BAD_POLICY_VALUE.value);
                break;
              case SECURE_ONLY:
              case USE_ANY:
                break;
              default:
                throw new org.omg.CORBA.PolicyError("Transport type not recognized", org.omg.CORBA.UNSUPPORTED_POLICY_VALUE.value);
              }
    }

    /**
     * Returns the stored config object itself rather than a copy.
     */
    public com.borland.security.csiv2.ClientQoPConfig config()
    {
        return _config;
    }

    public String toString()
    {
        return "Client QOP policy = " + _config.toString();
    }

    private com.borland.security.csiv2.ClientQoPConfig _config;
}
