/*
 * IOR component that is also a Mechanism and reports its port as an int.
 */
package com.borland.security.csiv2;

import com.inprise.vbroker.IOP.ComponentValue;

public interface SSLComponentValue
    extends ComponentValue, com.borland.security.csiv2.Mechanism 
{
    int port();
}
