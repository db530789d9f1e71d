package com.borland.security.csiv2;

import com.inprise.vbroker.IOP.ComponentValue;

import org.omg.CSIIOP.TransportAddress;

/**
 * The TLSComponentValue class represents a ValueType
 * value
 */
public interface TLSComponentValue
    extends ComponentValue, Mechanism
{

    /**
     * Return the addresses set in the IOR component
     */
    public TransportAddress[] addresses();

    /**
     * Return true if the host and port are found in addresses
     */
    public boolean contains( String host, int port );

}
