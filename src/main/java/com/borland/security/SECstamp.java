/*
 * Exposes one fixed private string constant through a static getter.
 */
package com.borland.security;

public class SECstamp
{
	private static final String _evalStampString = "";
	
	public static String getStampString()	{
	
		return _evalStampString;	
	}
}
