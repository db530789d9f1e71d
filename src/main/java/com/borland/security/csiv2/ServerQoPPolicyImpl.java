package com.borland.security.csiv2;

import com.inprise.vbroker.poa.PolicyImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.PolicyError;

/**
 * implements QoP Server policy.  QoP is quality of protection.
 */
public class ServerQoPPolicyImpl extends PolicyImpl
    implements ServerQoPPolicy

{
    /**
     * Set once in the constructor and returned as-is by config(), so callers share this instance.
     */
    ServerQoPConfig _config;

    /**
     * Sole constructor requires a Any instance containing
     * a ServerQoPConfig instance.
     */
    public ServerQoPPolicyImpl (Any p_config)
        throws PolicyError
    {

        super (new String []{ServerQoPPolicyHelper.id()}, 1447646098);

        // Extract security config instance
        _config = ServerQoPConfigHelper.extract (p_config);

        // Only the three declared transport constants are accepted; any other short, such as 2, is
        // rejected with minor code 4.
        switch (_config.transport)
        {
        case CLEAR_ONLY:
        case SECURE_ONLY:
        case ALL:
            // A disabled access manager cannot be combined with trusting the client; this is
            // rejected with minor code 3.
            if (_config.disable && _config.trustInClient)//illegal config
                throw new PolicyError ("Fail to support trustInClient, with disable=true", (short) 3);
            break;
        default:
            throw new PolicyError ("Transport type not recognized", (short) 4);
        }
    }

     /**
     * return the config object
     */
    public ServerQoPConfig config()
    {
        return _config;
    }

     /**
     * return a string  about this instance
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer( "Server QOP policy = " );
        buf.append( _config.toString() );
        return buf.toString();
    }

}
