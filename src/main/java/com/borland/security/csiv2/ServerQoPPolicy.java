package com.borland.security.csiv2;

import org.omg.CORBA.LocalInterface;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.IDLEntity;

/**
 * Specifies the QoP at that particular object.
 * <p>
 * ServerQoPPolicy has one attribute, namely ServerQoPConfig.
 * That value type provides means to specify all the QoP details,
 * as well as the Access Policy Manager used to get the
 * corresponding access policy for an object.
 */
public interface ServerQoPPolicy 
    extends LocalInterface, 
    ServerQoPPolicyOperations, 
    Policy, IDLEntity
{
}
