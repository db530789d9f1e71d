package com.borland.security.csiv2;

import org.omg.CORBA.PolicyOperations;

/**
 * Operations of the ServerQoPPolicy, which specifies the QoP
 * at that particular object.
 * <p>
 * ServerQoPPolicy has one attribute, namely ServerQoPConfig.
 * That value type provides means to specify all the QoP details,
 * as well as the Access Policy Manager used to get the
 * corresponding access policy for an object.
 */
public interface ServerQoPPolicyOperations
    extends PolicyOperations
{

   /** constant indicating transport type of clear communication */
   public static final short CLEAR_ONLY = 0;

   /** constant indicating transport type of secure communication */
   public static final short SECURE_ONLY = 1;

   /** constant indicating transport type of clear or secure communication */
   public static final short ALL = 3;

   /**
    * return the config object
    */
   public ServerQoPConfig config();

}
