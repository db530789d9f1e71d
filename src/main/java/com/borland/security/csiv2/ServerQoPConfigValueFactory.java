package com.borland.security.csiv2;

import org.omg.CORBA.portable.ValueFactory;

/**
This interface provides methods for creating
the ServerQoPConfig value type.
*/
public interface ServerQoPConfigValueFactory extends ValueFactory
{
   /**
   * Creates a new instance of value type ServerQoPConfig
   */
   public ServerQoPConfig create(boolean disable,
                                 short   transport,
                                 boolean trustInClient,
                                 AccessPolicyManager access_manager);

   /**
   * Creates a new instance of value type ServerQoPConfig
   */
   public ServerQoPConfig createConfig( boolean disable,
                                        short transport,
                                        short requiredIdentityType,
                                        boolean supportIdentityAssertion,
                                        String [] realms,
                                        AccessPolicyManager access_manager );

}
