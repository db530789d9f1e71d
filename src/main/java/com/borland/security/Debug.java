/*
 * Declares a constant debug flag, fixed at false, for implementing types.
 */
package com.borland.security;

import org.omg.CORBA.portable.IDLEntity;

public interface Debug extends IDLEntity
{
	public static final boolean debug = false;
}
