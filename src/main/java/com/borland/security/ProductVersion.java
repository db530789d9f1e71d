/*
 * Abstract holder of one private static string constant; declares no methods.
 */
package com.borland.security;

public abstract class ProductVersion
{
	private static final String _evalStampString = "";
}
