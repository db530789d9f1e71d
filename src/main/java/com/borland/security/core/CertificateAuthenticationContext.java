/*
 * Stores and retrieves type-tagged AuthenticationContext credentials in a Subject's private
 * credential set. add builds a context for a type and inserts it into that set; remove scans the
 * set, deletes the first context with a matching type and returns it, or returns null when none
 * matches.
 */
package com.borland.security.core;

import com.borland.security.spi.IdentityAdapter;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Credential to hold a Certificate in the Private Credentials set of a Subject
 */

public class CertificateAuthenticationContext extends AuthenticationContext
{
	short _type = 2;

	public CertificateAuthenticationContext(Subject subject, IdentityAdapter adapter, short ctxType)
	{
		super(subject, adapter);
		_type = ctxType;
	}

	public short type() { return _type;	}


	/**
	 * Only the first match found by iteration is removed, so if several contexts share one type
	 * the others stay in the set.
	 */
	public static CertificateAuthenticationContext remove(final Subject subject, short type)
	{
		// The private credential set is fetched inside doPrivileged, so the access runs with this
		// class's own permissions.
		final Set p = (Set)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				return subject.getPrivateCredentials();
			}
		}
		);
		
		Iterator it = p.iterator();
		Object tmp = null;
		while(it.hasNext())
		{
			tmp = it.next();
			if(tmp instanceof CertificateAuthenticationContext)
			{
				CertificateAuthenticationContext ctx = (CertificateAuthenticationContext)tmp;
				if(ctx.type() == type)
				{
					// Removing through the iterator keeps the scan valid while the set changes.
					it.remove();
					return ctx;
				}
			}
			
		}
		return null;
	}


	/**
	 * Returns the new context so the caller can keep it; a later remove with the same type can
	 * take it out again.
	 */
	public static AuthenticationContext add(final Subject subject, IdentityAdapter adapter, short ctxType)
	{
		final CertificateAuthenticationContext ctx = new CertificateAuthenticationContext(subject, adapter, ctxType);
		
		final Set p = (Set)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				return subject.getPrivateCredentials();
			}
		}
		);		
		p.add(ctx);
		return ctx;

	}


}
