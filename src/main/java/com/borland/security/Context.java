package com.borland.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.omg.CORBA.LocalInterface;

/**
 * Context is the interface through which the application can interact will security services such a login, authentication, import_wallet etc.
 * 
 */
public interface Context extends LocalInterface
{

	// ---login methods---//

	/**
	 * login with the realms found in property vbroker.security.login.realms (found in a vbj.conf file) using the CallbackHandler set by
	 * setCallbackHandler method
	 */

	void login();

	/**
	 * login with the realm found in property vbroker.security.login.realms (found in a vbj.conf file) using the CallbackHandler handler
	 * 
	 * @param handler
	 *            the CallbackHandler to use
	 */
	void login(CallbackHandler handler);

	/**
	 * login into the format "realm:username" using the CallbackHandler set by the setCallbackHandler method for username/password info
	 * 
	 * @param user realm:username
	 */

	void login(String user);

	/**
	 * login into the format "realm:username" using the CallbackHandler handler for username/password info
	 * 
	 * @param user realm:username
	 * @param handler CallbackHandler used for username/passwoed info
	 */
	void login(String user, CallbackHandler handler);

	/**
	 * load a Subject from the provided Vault
	 * 
	 * @param Vaultkey
	 *            a key to help decrypt the Vault
	 * @param is
	 *            a stream containing the Vault
	 */

	void login(InputStream is, byte[] Vaultkey);

	/**
	 * login using Wallets.
	 * 
	 * @param wallets
	 *            array of Wallets
	 * 
	 * @param slotnumbers
	 *            flag indicating if the slot numbers should be preserved for all wallets in this array.
	 */
	void login(Wallet[] wallets, boolean slotnumbers);

	/**
	 * login with a Wallet
	 * 
	 * @param wallet
	 */
	void login(Wallet wallet);

	/**
	 * login using a list of Wallets
	 * 
	 * @param wallets
	 */

	void login(Wallet[] wallets);

	/**
	 * login with a Vault
	 * 
	 * @param is
	 *            a stream containing the Vault
	 * @param Vaultkey
	 *            a key to help decrypt the Vault
	 */

	void loadVault(InputStream is, byte[] Vaultkey);

	/**
	 * get the Principal associated with the realm:username
	 * 
	 * @param user
	 *            realm:username
	 * @return Principal for the realm:username
	 */
	Principal getPrincipal(String user);

	/**
	 * get the Subject associated with the realm:username
	 * 
	 * @param user
	 *            realm:username
	 * @return Subject for the realm:username
	 */
	Subject getSubject(String user);

	// --logout--//

	/**
	 * logout all identities.
	 * 
	 */
	void logout();

	/**
	 * logout a single identity (in the format realm:username)
	 * 
	 * @param user realm:username
	 */
	void logout(String user);

	/**
	 * set the CallbackHandler for use with the Context
	 * 
	 * @param handler
	 * @see Context#login(CallbackHandler)
	 */

	void setCallbackHandler(CallbackHandler handler);

	/**
	 * output an encrypted Vault form of the current Subject logged onto the Context
	 * 
	 * @param os OS to stream VAult to
	 * @param vaultkey Vault key to encrypt Vault with
	 */

	void generateVault(OutputStream os, byte[] vaultkey);

	// ---Authenticate methods---//
	/**
	 * authenticate a Wallet
	 * 
	 * @param wallet
	 * @return authenticated Principal
	 */
	Principal authenticate(Wallet wallet);

	/**
	 * authenticate a Wallet
	 * 
	 * @param wallet
	 * @return authenticated Subject
	 */
	Subject authenticateUser(Wallet wallet);

	Principal import_wallet(Wallet wallet);

	Subject importIdentity(Wallet wallet);

	// ---SSL APIs---------//

	/**
	 * Get an SSLSession object from an established connection
	 * 
	 * @param objref
	 *            object reference from server
	 * @return javax.net.SSLSession
	 */
	SSLSession getPeerSession(org.omg.CORBA.Object objref);

	/**
	 * Get the secure random engine that is set on this context.
	 * 
	 * @return java.security.SecureRandom
	 */
	SecureRandom getSecureRandom();

	/**
	 * Set the secure random engine
	 * 
	 * @param random
	 *            java.security.SecureRandom
	 */
	void setSecureRandom(SecureRandom random);

	/**
	 * Get the trust manager for this Context
	 * 
	 * @return TrustManager
	 */

	TrustManager getTrustManager();

	/**
	 * Set the trust manager for this Context.
	 * 
	 * @param manager
	 *            javax.net.ssl.TrustManager
	 */

	void setTrustManager(TrustManager manager);

	/**
	 * List the names of the available ciphersuites for the runtime
	 * 
	 * @return array of String
	 */
	String[] listAvailableCipherSuites();

	/**
	 * Enable ciphersuites
	 * 
	 * @param s
	 *            array of ciphersuite names to enable
	 */
	void enableCipherSuites(String[] s);

	/**
	 * Get a list of the names of enabled ciphersuites.
	 * 
	 * @return array of ciphersuite names.
	 */
	String[] getEnabledCipherSuites();

	/**
	 * Add a new Wallet that will be applied to incoming requests that are unauthenticated.
	 * 
	 * @param key
	 *            String a particular interface for which this identity applies
	 * @param wallet
	 *            Wallet to apply
	 */
	void addRunAsIdentity(String key, Wallet wallet);

	/**
	 * Get a Subject for a particular interface.
	 * 
	 * @param key
	 *            String a particular interface for which this identity applies
	 * @return Subject subject that represents unauthenticated requests
	 */
	Subject getRunAsIdentity(String key);

	/**
	 * Remove a Wallet from the list of unauthenticated identities.
	 * 
	 * @param key
	 *            String a particular interface for which this identity applies
	 */
	void removeRunAsIdentity(String key);

	/**
	 * Return a list of the currently configured identities for unauthenticated clients.
	 * 
	 * @return List (strings) of configured identities.
	 */
	List listRunAsIdentities();
}
