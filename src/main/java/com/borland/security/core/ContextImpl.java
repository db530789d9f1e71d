/*
 * Implements the security Context for the ORB. Identity work (login, vaults, authentication,
 * imports, run-as identities) goes to the identity services provider of the
 * SecurityServiceProvider, while SSL state is kept here. The constructor resolves the property
 * manager, the logger and interceptor control, then answers the ServiceResolver for
 * VBSecurityContext with this object and creates a SharedContextImpl, which registers a second
 * view. complete_init then reads login realms and the transport protocol, and takes the
 * SSLContext, managers and random source from the secure sockets provider. post_init must come
 * after it, because it initialises that SSLContext and installs its socket factory as the
 * HttpsURLConnection default.
 */
package com.borland.security.core;

import com.borland.security.Context;
import com.borland.security.Wallet;
import com.borland.security.csiv2.SSLConnection;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.SecureSocketsProvider;
import com.inprise.security.CORBAsec.PeerAuthenticationPolicy;
import com.inprise.security.trust.TrustRepository;
import com.inprise.vbroker.GIOP.ProtocolConnector;
import com.inprise.vbroker.Logging.LogUtil;
import com.inprise.vbroker.Logging.SimpleLogger;
import com.inprise.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.inprise.vbroker.ProtocolEngine.Connection;
import com.inprise.vbroker.interceptor.InterceptorManagerControlHelper;
import com.inprise.vbroker.interceptor.ServiceResolverInterceptor;
import com.inprise.vbroker.interceptor.ServiceResolverInterceptorManager;
import com.inprise.vbroker.orb.DelegateImpl;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.properties.PropertyManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * This class represents a Context for the application to interact with Security services
 * 
 */

public class ContextImpl extends org.omg.CORBA.LocalObject implements Context
{

	/**
	 * Null until setCallbackHandler is called; login() and login(String) then fail with
	 * NO_PERMISSION inside login(String, CallbackHandler).
	 */
	CallbackHandler _handler;
	private ORB _orb;
	private SecurityServiceProvider _secProvider;
	/**
	 * Obtained in complete_init but only initialised by post_init; until then it cannot produce
	 * socket factories.
	 */
	private SSLContext _ctx;
	private TrustManager _tm;
	private KeyManager _km;
	/**
	 * Null when the provider supplies none; getSecureRandom then creates one on first use.
	 */
	private SecureRandom _rnd;
	/**
	 * Stored and returned exactly as given; null until enableCipherSuites is called.
	 */
	private String _enabledCipherSuites[];
	/**
	 * Per-thread peer authentication policy. The same ThreadLocal is handed to a TrustRepository
	 * trust manager in complete_init and written by SharedContextImpl.setPeerAuthPolicy, so a
	 * policy set on one thread is seen only by trust checks running on that thread.
	 */
	private ThreadLocal _pamtls = new ThreadLocal();
	/**
	 * Replaced in the constructor by the level converted from vbroker.security.logLevel, with
	 * WARNING used when the property is unset.
	 */
	private int _logLevel = 4;
	private SimpleLogger _logger = null;
	/**
	 * Empty until complete_init reads vbroker.security.transport.protocol; the value goes to the
	 * provider's getInstance both there and in getServerSSLContext.
	 */
	private String _protocol = "";
	
	/**
	 * Realm names from vbroker.security.login.realms. Because this is a HashSet, duplicates
	 * collapse and login(CallbackHandler) visits realms in no fixed order.
	 */
	private Set _loginRealms = new HashSet();

	/**
	 * Each lookup here must succeed: an InvalidName from any resolve_initial_references becomes
	 * INITIALIZE. Other runtime exceptions, such as a failed cast, propagate unchanged.
	 */
	public ContextImpl(ORBInitInfo info, SecurityServiceProvider secProvider)
	{
		try
		{
			PropertyManager pm = (PropertyManager)info.resolve_initial_references("VBPropertyManager");
			_logger = (SimpleLogger)info.resolve_initial_references("VBLogger");
			_logLevel = LogUtil.StringToNumber(pm.getString("vbroker.security.logLevel", "WARNING"));
			_orb = (ORB)((ORBInitInfoExt)info).orb();
			_secProvider = secProvider;
			
			ServiceResolverInterceptorManager mgr =
				(ServiceResolverInterceptorManager)
				InterceptorManagerControlHelper.narrow(info.resolve_initial_references("VisiBrokerInterceptorControl")).get_manager("ServiceResolver");

			// Whatever feature name is asked for, the resolver returns this same context object.
			mgr.add("VBSecurityContext", new ServiceResolverInterceptor()
			{
				public org.omg.CORBA.Object resolve(String securityFeature)
				{
					return ContextImpl.this;
				}
			}
			);
			// register the shared view of this context
			new SharedContextImpl(this, info);

		}
		catch (InvalidName e)
		{
			throw new INITIALIZE("Could not initialize");
		}
	}

	/***********************************************************************************
	 * ORB initialization 
	 **********************************************************************************/
	
	public void pre_init(ORBInitInfo info)
	{
		
	}


	/**
	 * Runs after the constructor and before post_init. Any exception, including one from the
	 * provider, is rethrown as INITIALIZE carrying only the cause's message.
	 */
	public void complete_init(ORBInitInfo info)
	{
		try
		{
			PropertyManager pm = (PropertyManager)info.resolve_initial_references("VBPropertyManager");
			_protocol = pm.getString("vbroker.security.transport.protocol", "");

			// Example: "realmA, realmB ,realmA" yields tokens trimmed to realmA and realmB, with
			// the repeat absorbed by the set. Adjacent commas produce no empty token with
			// StringTokenizer.
			String s = pm.getString("vbroker.security.login.realms", null);

			if(s!=null)
			{
				s.trim();
				
				StringTokenizer stkn = new StringTokenizer(s,",",false);
				
				// The token count is taken first and bounds the loop; each nextToken consumes
				// exactly one.
				int toks = stkn.countTokens();
				
				while(toks-- > 0)
				{
					String realm = stkn.nextToken();
					_loginRealms.add(realm.trim());
					
				}
			}

			
			// Manager and random objects are taken once here. A later setTrustManager or
			// setSecureRandom replaces the fields, not the provider's objects.
			SecureSocketsProvider sslProvider = _secProvider.getSecureSocketsProvider();
			// intitialize SSLContext
			_ctx = sslProvider.getInstance(_protocol);
			// get the trust manager
			_tm = sslProvider.getTrustManager();
			// get the key Manager
			_km = sslProvider.getKeyManager();
			// Only a TrustRepository trust manager is given the per-thread policy holder; any
			// other manager never sees policies set through setPeerAuthPolicy.
			if(_tm instanceof TrustRepository)
			{
				((TrustRepository)_tm).setPeerAuthModeTLS(_pamtls);
			}
			// get the seucre random engine
			_rnd = sslProvider.getSecureRandom();
		}
		catch(Exception ex)
		{
			throw new INITIALIZE("Error initializing SecurityContext "+ex.getMessage());
		}	
	}

	
	/**
	 * Needs _ctx, _tm, _km and _rnd from complete_init. Setting the HttpsURLConnection default
	 * factory is JVM-wide, so HTTPS connections that use the default factory then use these
	 * managers.
	 */
	public void post_init(ORBInitInfo info)
	{
		// initialize the SSLContext with the correct values
		_ctx = initSSLContext(_ctx);

		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(_ctx.getSocketFactory());
	}
	
	
	/***********************************************************************************
	 * Login 
	 **********************************************************************************/

	public void login() 
	{
		// Uses whatever handler setCallbackHandler last stored, possibly null.
		login(_handler);
	}

	/**
	 * login
	 * 
	 * @see com.borland.security.Context#login(CallbackHandler)
	 */
	public void login(CallbackHandler handler)
	{

		
		// One login per configured realm, with the realm name passed as the user string. With no
		// realms configured, nothing happens even for a null handler. An exception from one realm
		// stops the remaining ones.
		for(Iterator it=_loginRealms.iterator();it.hasNext();)
		{
			String realm = (String)it.next();
			login(realm,handler);
		}
	}




	/**
	 * login
	 * 
	 * @see com.borland.security.Context#login(String)
	 */
	public void login(String user) 
	{
		login(user,_handler);
	}

	
	/**
	 * @see com.borland.security.Context#login(String, CallbackHandler)
	 */
	public void login(String user, CallbackHandler handler)
	{
		// Checked before delegating, so a missing handler is reported as a CORBA NO_PERMISSION
		// before the provider is called.
		if (handler == null) 
		{
			throw new NO_PERMISSION("No callback handler set");
		}
		
			// delegate the login to the identity services provider
			_secProvider.getIdentityServicesProvider().login(user, handler);
	}

	/**
	 * login
	 * 
	 * @see com.borland.security.Context#login(Wallet[], boolean)
	 */
	public void login(Wallet[] wallets, boolean slotnumber)
	{
		login(wallets);
	}
	/**
	 * login
	 * 
	 * @see com.borland.security.Context#login(Wallet)
	 */
	public void login(Wallet wallet)
	{
		_secProvider.getIdentityServicesProvider().login(wallet);
	}

	public void login(Wallet[] wallets)
	{
		// Wallets log in in array order; an exception leaves earlier wallets logged in and later
		// ones untried. A null array throws NullPointerException.
		for (int i = 0; i < wallets.length; i++)
		{
			login(wallets[i]);
		}

	}

	/**
	 * @see com.borland.security.Context#login(InputStream, byte[])
	 */

	public void login(InputStream is, byte[] key) 
	{
		loadVault(is, key);
	}

	public void loadVault(InputStream is, byte[] key)
	{
		try
		{
			// Any exception, checked or not, becomes NO_PERMISSION, and the original cause and
			// message are dropped.
			_secProvider.getIdentityServicesProvider().loadVault(is, key,false);
		}
		catch (Exception e)
		{
			throw new NO_PERMISSION("Could not read Subject from the Vault");
		}

	}

	/**
	 * @see com.borland.security.Context#getPrincipal(String)
	 */
	public java.security.Principal getPrincipal(String user)
	{
		// A null Subject (no credentials for user) yields null without asking the provider for a
		// Principal.
		Subject subj = getSubject(user);

		return (subj == null) ? null : _secProvider.getIdentityServicesProvider().getPrincipal(subj);
	}

	/**
	 * @see com.borland.security.Context#getSubject(String)
	 */
	public Subject getSubject(String user)
	{
		try
	{
		// Only NoCredentialsException is turned into null; other exceptions from the provider
		// propagate.
		return _secProvider.getIdentityServicesProvider().getSubject(user);
		}
		catch(NoCredentialsException ex)
		{
		 return null;
		}	}

	/***********************************************************************************
	 * Logout
	 **********************************************************************************/

	/**
	 * @see com.borland.security.Context#logout()
	 */
	public void logout()
	{
		_secProvider.getIdentityServicesProvider().logout();
	}

	/**
	 * @see com.borland.security.Context#logout(String)
	 */
	public void logout(String user)
	{
		_secProvider.getIdentityServicesProvider().logout(user);
	}

	/**
	 * @see com.borland.security.Context#setCallbackHandler(CallbackHandler)
	 */
	public void setCallbackHandler(CallbackHandler handler)
	{
		// Affects later login() and login(String) calls and the value
		// SharedContextImpl.getCallbackHandler returns.
		_handler = handler;
	}

	/**
	 * @see com.borland.security.Context#generateVault(OutputStream, byte[])
	 */
	public void generateVault(OutputStream os, byte[] key)
	{
		try
		{
			// The provider takes the key first and the stream second. Any failure becomes
			// BAD_PARAM with the exception's text appended to the message.
			_secProvider.getIdentityServicesProvider().genVault(key, os);
		}
		catch (Exception e)
		{
			throw new BAD_PARAM("Could not create Vault from the subject" + e);
		}
	}

	/***********************************************************************************
	 * Authentication * *
	 **********************************************************************************/

	/**
	 * authenticate
	 * 
	 * @see com.borland.security.Context#authenticate(Wallet)
	 */
	public java.security.Principal authenticate(Wallet wallet)
	{
		 // Authenticates through authenticateUser, then has the provider wrap the resulting
		 // Subject as a Principal.
		 Subject subject  =  authenticateUser(wallet);

		 return _secProvider.getIdentityServicesProvider().getWrappedPrincipal(subject);

	}

	public Subject authenticateUser(Wallet wallet)
	{
		Subject subject = _secProvider.getIdentityServicesProvider().authenticate(wallet);

		return subject;
	}


	/**
	 * importIdentity
	 * 
	 * @see com.borland.security.Context#importIdentity(Wallet)
	 */
	public Subject importIdentity(Wallet wallet)
	{
		return _secProvider.getIdentityServicesProvider().importIdentity(wallet);
	
	}

	public java.security.Principal import_wallet(Wallet wallet)
	{
		// Same pattern as authenticate, but the Subject comes from importing the wallet's
		// identity.
		return _secProvider.getIdentityServicesProvider().getWrappedPrincipal( importIdentity(wallet));
	}
	

	    
		/**
		 * Run-as identities are kept by the identity services provider; this method and the next
		 * three only forward the key and wallet.
		 */
		public void addRunAsIdentity(String key,Wallet wallet)
		{
			_secProvider.getIdentityServicesProvider().addRunAsIdentity(key,wallet);
	
		}
	
		public Subject getRunAsIdentity(String key)
		{
			return _secProvider.getIdentityServicesProvider().getRunAsIdentity(key);
		}
	
	
		public void removeRunAsIdentity(String key)
		{
			_secProvider.getIdentityServicesProvider().removeRunAsIdentity(key);	    
		}
	
		public List listRunAsIdentities()
		{
			return _secProvider.getIdentityServicesProvider().listRunAsIdentities();
		}


	/***********************************************************************************
	 * SSL Related Methods * *
	 **********************************************************************************/

	/**
	 * getPeerSession
	 * 
	 * @see com.borland.security.Context#getPeerSession(org.omg.CORBA.Object)
	 */
	public SSLSession getPeerSession(org.omg.CORBA.Object objref)
	{
		// getConnection throws instead of returning null, so conn here is always an SSLConnection.
		SSLConnection conn = getConnection(objref);
		return conn.getPeerSession();
	}

	/**
	 * Finds the live connection behind an object reference through the delegate's protocol
	 * connector. Each failure maps to a distinct CORBA exception: a null reference gives
	 * BAD_PARAM, lookup errors give INTERNAL, no connection yet gives INITIALIZE, and a non-SSL
	 * connection gives BAD_OPERATION.
	 */
	private SSLConnection getConnection(org.omg.CORBA.Object object)
	{
		if (object == null)
		{
			throw new BAD_PARAM("");
		}
		ProtocolConnector pc = null;
		DelegateImpl del = (DelegateImpl)_orb.getDelegate( object);
		
		Connection conn = null;
		try
		{
			// Catching Throwable reports even errors from the connector as INTERNAL, without the
			// original cause.
			pc = (ProtocolConnector)del.realConnector(object);
			conn = pc.connection(object);
		}
		catch (Throwable other)
		{
			throw new INTERNAL("Could not get client connection.");
		}
		
		if(conn==null)
			throw new INITIALIZE("The connection has not been established yet.");

		if (!(conn instanceof SSLConnection))
		{
			throw new BAD_OPERATION("Current only valid in an SSL Connection");

		}
		return (SSLConnection)conn;
	}

	/**
	 * getSecureRandom
	 * 
	 * @see com.borland.security.Context#getSecureRandom()
	 */
	public SecureRandom getSecureRandom()
	{
		// if not yet set then generate
		if (_rnd == null)
		{
			// Created on first use when neither the provider nor setSecureRandom supplied one; 20
			// bytes from generateSeed are added as extra seed material.
			_rnd = new SecureRandom();
			_rnd.setSeed(_rnd.generateSeed(20));

		}
		return _rnd;
	}

	/**
	 * setSecureRandom
	 * 
	 * @see com.borland.security.Context#setSecureRandom(SecureRandom)
	 */
	public void setSecureRandom(SecureRandom random)
	{
		// Used by later initSSLContext calls; passing null makes the next getSecureRandom create a
		// fresh instance.
		_rnd = random;
	}

	/**
	 * getTrustManager
	 * 
	 * @see com.borland.security.Context#getTrustManager()
	 */
	public TrustManager getTrustManager()
	{

		return _tm;
	}

	/**
	 * setTrustManager
	 * 
	 * @see com.borland.security.Context#setTrustManager(TrustManager)
	 */
	public void setTrustManager(TrustManager manager)
	{
		// Replaces the manager used by later initSSLContext calls. The TrustRepository policy
		// hookup from complete_init is done only for the provider's original manager.
		_tm = manager;
	}

	/**
	 * listAvailableCipherSuites
	 * 
	 * @see com.borland.security.Context#listAvailableCipherSuites()
	 */
	public String[] listAvailableCipherSuites()
	{
		// Requires post_init to have run. Before complete_init _ctx is null, and between the two
		// calls SSLContext.getSocketFactory throws IllegalStateException.
		return _ctx.getSocketFactory().getSupportedCipherSuites();

	}

	/**
	 * enableCipherSuites
	 * 
	 * @see com.borland.security.Context#enableCipherSuites(String[])
	 */
	public void enableCipherSuites(String[] s)
	{
		_enabledCipherSuites = s;
	}

	/**
	 * getEnabledCipherSuites
	 * 
	 * @see com.borland.security.Context#getEnabledCipherSuites()
	 */
	public String[] getEnabledCipherSuites()
	{
		return _enabledCipherSuites;
	}

	/**
	 * Initialises the given context with the current key manager, trust manager and random source
	 * and returns the same instance. post_init, getSSLContext and getServerSSLContext all pass
	 * through here, so each call uses the field values current at that moment.
	 */
	private SSLContext initSSLContext(SSLContext ctx)
	{
		try
		{
			// the managers must be X509 ones; storing another kind fails here
			TrustManager[] trustManagers = new X509TrustManager[1];
			trustManagers[0] = _tm;
			KeyManager[] keyManagers = new X509KeyManager[1];
			keyManagers[0] = _km;
			// A null _rnd is passed as is, and SSLContext.init then uses its own default source.
			ctx.init(keyManagers, trustManagers, _rnd);
			return ctx;
		}
		catch (Throwable t)
		{
			// rethrow unchanged, checked exceptions included
			throw sneakyThrow(t);
		}

	}

	/**
	 * The cast to an inferred unchecked T lets a checked Throwable leave methods that declare
	 * none. The RuntimeException return type exists only so callers can write throw
	 * sneakyThrow(t); the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Second view of the same context, registered as the VBSharedSecurityContext initial
	 * reference. Most methods forward to outer. The extra methods expose the callback handler, the
	 * provider, the anonymous identity, the peer authentication policy and SSL contexts.
	 */
	private static class SharedContextImpl extends org.omg.CORBA.LocalObject implements com.borland.security.shared.Context
	{

		private final ContextImpl outer;

		public SharedContextImpl(ContextImpl outer, ORBInitInfo info)
		{
			this.outer = outer;
			try
			{
				// register_initial_reference raises InvalidName for a name already in use; that
				// case is ignored, leaving the earlier registration in place.
				info.register_initial_reference("VBSharedSecurityContext", this);
			}
			catch (InvalidName e)
			{
				// ok
			}
		}

		public void login()
		{
			outer.login();
		}

		public void login(CallbackHandler handler)
		{
			outer.login(handler);
		}

		public void login(Wallet[] wallets, boolean slotnumber)
		{
			outer.login(wallets, slotnumber);
		}

		public void login(Wallet[] wallets)
		{
			outer.login(wallets);
		}

		public void login(Wallet wallet)
		{
			outer.login(wallet);
		}

		public void login(String user)
		{
			outer.login(user);
		}

		public void login(String user, CallbackHandler handler)
		{
			outer.login(user, handler);
		}

		public void login(InputStream is, byte[] key)
		{
			outer.loadVault(is, key);
		}

		public void loadVault(InputStream is, byte[] key)
		{
			outer.loadVault(is, key);
		}

		public java.security.Principal getPrincipal(String user)
		{
			return outer.getPrincipal(user);
		}

		public Subject authenticateUser(Wallet wallet)
		{
			return outer.authenticateUser(wallet);
		}

		public Subject getSubject(String user)
		{
			return outer.getSubject(user);
		}

		public void logout()
		{
			outer.logout();
		}

		public void logout(String user)
		{
			outer.logout(user);
		}

		public void setCallbackHandler(CallbackHandler handler)
		{
			outer.setCallbackHandler(handler);
		}

		public void generateVault(OutputStream os, byte[] key)
		{
			outer.generateVault(os, key);
		}

		public java.security.Principal authenticate(Wallet wallet)
		{
			return outer.authenticate(wallet);
		}

		public java.security.Principal import_wallet(Wallet wallet)
		{
			return outer.import_wallet(wallet);
		}

		public Subject importIdentity(Wallet wallet)
		{
			return outer.importIdentity(wallet);
		}

		public CallbackHandler getCallbackHandler()
		{
			// Returns the raw field, which may be null.
			return outer._handler;
		}

		public SecurityServiceProvider getProvider()
		{
			return outer._secProvider;
		}

		public java.security.Principal getAnonymous()
		{
			// Wraps the provider's anonymous Subject as a Principal, the same way authenticate
			// wraps an authenticated one.
			return outer._secProvider.getIdentityServicesProvider().getWrappedPrincipal( getAnonymousSubject());
		}

		public Subject getAnonymousSubject()
		{
			return outer._secProvider.getIdentityServicesProvider().getAnonymous();

		}

		public SSLSession getPeerSession(org.omg.CORBA.Object objref)
		{
			return outer.getPeerSession(objref);
		}

		/**
		 * listAvailableCipherSuites
		 * 
		 * @see com.borland.security.shared.Context#listAvailableCipherSuites()
		 */
		public String[] listAvailableCipherSuites()
		{
			return outer.listAvailableCipherSuites();
		}

		public void enableCipherSuites(String[] s)
		{
			outer.enableCipherSuites(s);
		}

		public String[] getEnabledCipherSuites()
		{
			return outer.getEnabledCipherSuites();
		}

		public void setTrustManager(TrustManager manager)
		{
			outer.setTrustManager(manager);
		}


		public TrustManager getTrustManager()
		{
			return outer.getTrustManager();
		}

		public SecureRandom getSecureRandom()
		{
			return outer.getSecureRandom();

		}

		public void setSecureRandom(SecureRandom random)
		{
			outer.setSecureRandom(random);
		}
		public void setPeerAuthPolicy(PeerAuthenticationPolicy p)
		{
			// Applies only to the calling thread and stays until that thread sets another policy.
			outer._pamtls.set(p);
		}
		
		/**
		 * Unlike getSSLContext, this asks the provider for a new SSLContext for the configured
		 * protocol on each call and initialises it with the current managers. Any Exception is
		 * printed and null is returned, so callers must check for null.
		 */
		public SSLContext getServerSSLContext()
		{
			SecureSocketsProvider sp = outer._secProvider.getSecureSocketsProvider();
		
			try
			{
				SSLContext ctx = sp.getInstance(outer._protocol);
				return outer.initSSLContext(ctx);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		
		public SSLContext getSSLContext()
		{
		
			// Returns the shared _ctx itself after passing it through initSSLContext again with
			// the current managers and random source.
			return outer.initSSLContext(outer._ctx);
		}


		public void addRunAsIdentity(String key,Wallet wallet)
		{
			outer.addRunAsIdentity(key,wallet);

		}

		public Subject getRunAsIdentity(String key)
		{
			return outer.getRunAsIdentity(key);
		}


		public void removeRunAsIdentity(String key)
		{
			outer.removeRunAsIdentity(key);	    
		}

		public List listRunAsIdentities()
		{
			return outer.listRunAsIdentities();
		}

	}
}
