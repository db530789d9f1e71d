/*
 * Keeps per-thread security identity for CORBA calls: a peer subject, a stack of caller subjects
 * and a stack of asserted subjects, each held in a ThreadLocal so that requests running on
 * different threads do not see each other's identities. The constructor reads logging settings,
 * then registers this object and a nested shared view under two initial reference names, so it has
 * to run while the ORB is initializing. Only the shared view sets the peer and pushes or pops
 * callers; the public methods read that state and manage assertions. Conversions between subjects
 * and principals are handed to the provider's identity services.
 */
package com.borland.security.core;

import com.borland.security.Current;
import com.borland.security.csiv2.SSLConnection;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.Privileges;
import com.inprise.vbroker.Logging.LogUtil;
import com.inprise.vbroker.Logging.SimpleLogger;
import com.inprise.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.inprise.vbroker.ProtocolEngine.Connection;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.ServerThreadInfo;
import com.inprise.vbroker.properties.PropertyManager;

import java.security.Principal;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

public class CurrentImpl
  extends LocalObject
  implements Current
{
  /**
   * Peer subject of the current thread; it has no initial value, so reads give null until setPeer
   * runs on that thread.
   */
  private ThreadLocal _peer = new ThreadLocal();
  // Per-thread stack of caller subjects
  private ThreadLocal _caller = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new LinkedList();
    }
  };
  // Per-thread stack of asserted subjects
  private ThreadLocal _assertions = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new LinkedList();
    }
  };
  /**
   * Replaced in the constructor by the level parsed from vbroker.security.logLevel, which falls
   * back to WARNING.
   */
  private int _logLevel = 4;
  private SimpleLogger _logger = null;
  /**
   * Built during field initialization, before the constructor body runs, so it already exists when
   * the constructor registers it; it only reads the owner's fields when its methods are called.
   */
  private com.borland.security.shared.Current _sharedCurrent = new SharedCurrentImpl(this);
  private SecurityServiceProvider _secProvider;
  private ContextImpl _context;
  private ORB _orb;

  public CurrentImpl(ContextImpl contextImpl, ORBInitInfo info, SecurityServiceProvider provider)
  {
    try
    {
      // An InvalidName from these lookups or from either registration becomes INITIALIZE, so
      // construction stops if a reference is missing or a name cannot be registered.
      PropertyManager propertyManager = (PropertyManager)info.resolve_initial_references("VBPropertyManager");

      this._logger = ((SimpleLogger)info.resolve_initial_references("VBLogger"));
      this._logLevel = LogUtil.StringToNumber(propertyManager.getString("vbroker.security.logLevel", "WARNING"));

      this._secProvider = provider;
      this._context = contextImpl;
      this._orb = ((ORB)((ORBInitInfoExt)info).orb());

      info.register_initial_reference("VBSecurityCurrent", this);
      info.register_initial_reference("VBSharedSecurityCurrent", this._sharedCurrent);
    }
    catch (InvalidName e) {
      throw new INITIALIZE("Could not initialize");
    }
  }
  private LinkedList _assertions() {
    return (LinkedList)this._assertions.get();
  }

  private Subject _peer() {
    return (Subject)this._peer.get();
  }

  private LinkedList _caller() {
    return (LinkedList)this._caller.get();
  }

  public Principal getPeerPrincipal()
  {
    return this._secProvider.getIdentityServicesProvider().getPrincipal(getPeerSubject());
  }

  /**
   * Chooses the most recently pushed caller, else the peer, else the provider's anonymous subject;
   * the assertion stack is not consulted here, unlike in getInvocationSubject.
   */
  public Subject getCallerSubject()
  {
    Subject subject = null;
    LinkedList callers = _caller();

    if (!callers.isEmpty())
      subject = (Subject)callers.getLast();
    else if (_peer() != null)
      subject = _peer();
    else {
      subject = this._secProvider.getIdentityServicesProvider().getAnonymous();
    }

    return subject;
  }

  public void asserting(Principal principal)
  {
    assert_(principal);
  }

  public Subject getPeerSubject()
  {
    return _peer();
  }

  public Principal getCallerPrincipal()
  {
    return this._secProvider.getIdentityServicesProvider().getWrappedPrincipal(getCallerSubject());
  }

  /**
   * Null is rejected here, and this is the only place assertions are added, so the assertion stack
   * holds no null entries.
   */
  public void assertSubject(Subject subject)
  {
    if (subject == null) {
      throw new BAD_PARAM("Cannot assert null");
    }
    _assertions().addLast(subject);
  }

  /**
   * The wrapped principal is unwrapped by the provider; both a null result and an
   * IllegalArgumentException are reported as BAD_OPERATION.
   */
  public void assert_(Principal principal)
  {
    try {
      Subject subject = this._secProvider.getIdentityServicesProvider().getSubjectFromWrappedPrincipal(principal);

      if (subject == null) {
        throw new BAD_OPERATION("Invalid principal");
      }
      assertSubject(subject);
    }
    catch (IllegalArgumentException e) {
      throw new BAD_OPERATION(e.getMessage());
    }
  }

  /**
   * Pops only the newest assertion; on an empty stack LinkedList.removeLast throws
   * NoSuchElementException.
   */
  public void clearAssertion()
  {
    _assertions().removeLast();
  }

  /**
   * Looks up the connection serving the current server thread and accepts only an SSLConnection,
   * raising BAD_OPERATION otherwise.
   */
  public SSLSession getPeerSession()
  {
    Connection connection = ServerThreadInfo.instance(this._orb).getConnection();

    if (connection == null) {
      throw new BAD_OPERATION("The connection has not been established yet.");
    }
    if (!(connection instanceof SSLConnection)) {
      throw new BAD_OPERATION("Current only valid in an SSL Connection");
    }

    return ((SSLConnection)connection).getPeerSession();
  }

  /**
   * View registered as VBSharedSecurityCurrent; it forwards reads and assertions to the owner and
   * adds setting the peer, pushing and popping callers, and marking and unwinding the assertion
   * stack.
   */
  private static class SharedCurrentImpl extends LocalObject implements com.borland.security.shared.Current
  {
    private final CurrentImpl owner;

    private SharedCurrentImpl(CurrentImpl owner)
    {
      this.owner = owner;
    }

    public CallbackHandler getCallbackHandler()
    {
      return this.owner._context._handler;
    }

    public Principal getPeerPrincipal()
    {
      return this.owner.getPeerPrincipal();
    }

    public Principal getCallerPrincipal()
    {
      return this.owner.getCallerPrincipal();
    }

    public Subject getPeerSubject()
    {
      return this.owner.getPeerSubject();
    }

    public Subject getCallerSubject()
    {
      return this.owner.getCallerSubject();
    }

    public void asserting(Principal principal)
    {
      assert_(principal);
    }

    public void assertSubject(Subject subject)
    {
      this.owner.assertSubject(subject);
    }

    public void assert_(Principal principal)
    {
      this.owner.assert_(principal);
    }

    public void clearAssertion()
    {
      this.owner.clearAssertion();
    }

    public void setPeer(Subject subject)
    {
      this.owner._peer.set(subject);
    }

    public void pushCaller(Subject subject)
    {
      this.owner._caller().addLast(subject);
    }

    public void pushCallerPrincipal(Principal principal)
    {
      // Converts the principal to its subject through the provider and pushes that result onto the
      // caller stack.
      pushCaller(this.owner._secProvider.getIdentityServicesProvider().getSubjectFromWrappedPrincipal(principal));
    }

    /**
     * Returns null on an empty stack rather than throwing, so unbalanced pops are tolerated.
     */
    public Subject popCaller()
    {
      if (this.owner._caller().isEmpty())
      {
        return null;
      }
      return (Subject)this.owner._caller().removeLast();
    }

    /**
     * Precedence is assertion, then caller, then peer, with no anonymous fallback, so it returns
     * null when all three are empty. With peer P, caller C and assertion A it returns A; after
     * clearAssertion it returns C.
     */
    public Subject getInvocationSubject()
    {
      Subject subject = null;
      LinkedList assertions = this.owner._assertions();

      if (!assertions.isEmpty())
        subject = (Subject)assertions.getLast();
      else if (!this.owner._caller().isEmpty())
        subject = (Subject)this.owner._caller().getLast();
      else if (this.owner._peer() != null) {
        subject = this.owner._peer();
      }
      return subject;
    }

    public SSLSession getPeerSession()
    {
      return this.owner.getPeerSession();
    }

    // Marks a depth of the assertion stack
    private class handle
    {
      private int _x;

      private handle(int size)
      {
        this._x = size;
      }
    }
    /**
     * The mark records only the current depth. For example, marking at size 2, asserting twice to
     * reach 4, then clearing to the mark removes indices 2 and 3 and leaves size 2.
     */
    public Object markAssertionStack() {
      return new handle(this.owner._assertions().size());
    }

    // Removes all assertions pushed after the given mark
    public void clearAssertionsToMark(Object mark) {
      if (!(mark instanceof handle)) {
        throw new IllegalArgumentException("Invalid handle");
      }
      // A mark deeper than the current stack means entries below it were already removed, which is
      // reported as EmptyStackException.
      if (((handle)mark)._x > this.owner._assertions().size()) {
        throw new EmptyStackException();
      }
      if (((handle)mark)._x == this.owner._assertions().size())
        return;
      // The iterator starts at the marked index and removes each later entry in place, keeping
      // those below the mark.
      ListIterator iterator = this.owner._assertions().listIterator(((handle)mark)._x);
      while (iterator.hasNext()) {
        iterator.next();
        iterator.remove();
      }
    }

    public SecurityServiceProvider getProvider()
    {
      return this.owner._secProvider;
    }

    /**
     * Wraps the provider's anonymous subject so callers get it in principal form.
     */
    public Principal getAnonymous()
    {
      Subject anonymousSubject = getAnonymousSubject();
      return this.owner._secProvider.getIdentityServicesProvider().getWrappedPrincipal(anonymousSubject);
    }

    public Subject getAnonymousSubject()
    {
      return this.owner._secProvider.getIdentityServicesProvider().getAnonymous();
    }

    public Privileges getPrivileges(Subject subject)
    {
      return this.owner._secProvider.getIdentityServicesProvider().getPrivileges(subject);
    }
  }
}
