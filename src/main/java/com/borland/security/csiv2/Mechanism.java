/*
 * Shared accessors for the required and supported option flags, held as shorts, used by the
 * mechanism value types.
 */
package com.borland.security.csiv2;

import org.omg.CORBA.portable.ValueBase;

public interface Mechanism
    extends ValueBase
{
    short target_requires();
    void target_requires(short s);
    short target_supports();
    void target_supports(short s);
}
