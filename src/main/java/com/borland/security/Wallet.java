package com.borland.security;

import javax.security.auth.Destroyable;
import javax.security.auth.Subject;

/**
 * This interface must be implemented by implementers of credentials.
 */

public interface Wallet extends Destroyable
{
	/**
	 * Implementing classes will provide their own mechanism to populate a subject based on the credential in the wallet
	 * 
	 * @param subject
	 */

	void populateSubject(Subject subject);

	/**
	 * @return name of the class the wallet belongs to.
	 */
	String getTarget();

}
