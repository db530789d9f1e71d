/*
 * Opens a single SSL connection to a gatekeeper's callback endpoint and serves it as the one
 * inbound connection of a server connection manager, while also rewriting object references so
 * they point through the gatekeeper. The constructor resolves the gatekeeper from _ior, builds a
 * profile from its callback endpoint, registers a TLS listen point, opens the connection and reads
 * a stream id from it. accept hands out that connection once and then blocks until destroy is
 * called. As an IOR creation interceptor, create exports matching objects through the gatekeeper
 * with that stream id and copies the security mechanism list into the resulting IOR.
 */
package com.borland.security.csiv2;

import com.inprise.vbroker.IIOP.ProfileBodyValue;
import com.inprise.vbroker.IIOP.ProfileImpl;
import com.inprise.vbroker.IIOP.ServerProtocolAdapter;
import com.inprise.vbroker.IOP.ComponentValue;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.IOP.IORValueHolder;
import com.inprise.vbroker.Logging.LogUtil;
import com.inprise.vbroker.Logging.SimpleLogger;
import com.inprise.vbroker.PortableServerExt.IORCreationInterceptor;
import com.inprise.vbroker.ProtocolEngine.GenericSCM;
import com.inprise.vbroker.ProtocolEngine.Listener;
import com.inprise.vbroker.ProtocolEngine.ProtocolAdapter;
import com.inprise.vbroker.ProtocolEngine.ServerConnectionManager;
import com.inprise.vbroker.gatekeeper.AliasManager;
import com.inprise.vbroker.gatekeeper.AliasManagerHelper;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.properties.PropertyManager;

import java.io.DataInputStream;
import java.io.IOException;

import org.omg.CORBA.Any;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.SetOverrideType;
import org.omg.CSIIOP.TransportAddress;
import org.omg.PortableServer.POA;

public class ClientSSLCallbackListener implements Listener, IORCreationInterceptor, SSLTransport
{
    public ClientSSLCallbackListener(ORB orb, ServerConnectionManager scm, String name)
    {
        _orb = orb;
        Object tmp = null;
        ListenPointRegistrar _registrar = null;
        try
        {
            // Both lookups must succeed; if either fails, construction ends with INTERNAL.
            _logger = (SimpleLogger)orb.resolve_initial_references("VBLogger");
            _registrar = (ListenPointRegistrar)orb.resolve_initial_references("VBListenPointRegistrar");
        }
        catch (InvalidName ivn)
        {
            throw new INTERNAL("Couldn not resolve either VBLogger or VBListenPointRegistrar");
        }
        PropertyManager proper = orb.getPropertyManager();
        _logLevel = LogUtil.StringToNumber(proper.getString("vbroker.security.logLevel", "WARNING"));
        // Debug output needs level 7 or above and info output needs level 6 or above, compared
        // against the number LogUtil derives from the property.
        if (_logLevel >= 7)
            _logger.debug("Starting Callback Listener for " + name);
       
        _scm = scm;

        proper.registerOwner(this, name + "gatekeeper", (short)1);
        // _ior is read right after this object registers as a property owner; in the shown code
        // only setGatekeeper assigns it.
        _gatekeeper = AliasManagerHelper.narrow(_orb.string_to_object(_ior));
        try
        {
           Any any = _orb.create_any();
           any.insert_short((short)0);
           Policy[] policy = new Policy[1];
           policy[0] = _orb.create_policy(1447645969, any);
           // If creating the policy throws PolicyError, the error is ignored and the reference
           // without the override stays in use.
           _gatekeeper = AliasManagerHelper.narrow(_gatekeeper._set_policy_override(policy, SetOverrideType.SET_OVERRIDE));
        }
        catch(PolicyError pe)
        {
        }

        _profile = new ProfileImpl(_orb, _orb.getEntityRegistry(), _gatekeeper.getCallbackEndpoint());
        scm.getEngine().profile(_profile);

        TransportAddress[] tab = new TransportAddress[] { new TransportAddress(_profile.host, (short)0) };

        TLSCompImpl tlsComp = null;
        // Takes the first component with tag 0x14, the same value as the 20 checked in
        // getMyProfile, and copies its port into both _sslPort and the transport address, with the
        // cast narrowing it to a short.
        for (int i = 0; i < _profile.components.length; i++)
          {
            if ( _profile.components[i].tag() == 0x14 )
              {
                SSLComponentValue sslComp = (SSLComponentValue) _profile.components[i];
                _sslPort = (tab[0].port = (short)sslComp.port());
                tlsComp = new TLSCompImpl(_orb, sslComp.target_supports(), sslComp.target_requires(), tab);
                break;
              }
          }

        // Without that SSL component the listener cannot run, so construction logs the problem and
        // fails with INITIALIZE.
        if (tlsComp != null)
          {
            _registrar.registerProfile(scm.getEngine().getName(), new ProfileImpl(orb,_profile.host,_profile.port,new ComponentValue[] { tlsComp }));
          }
        else
          {
            if (_logLevel >= 6)
                _logger.info(null, "The Gatekeeper doesn't have SSL callback listener running");
            throw new INITIALIZE(_ior + "doesn't have SSL callback listener running.");
          }

        try
        {
           _connection = new SSLConnection(_orb, tab[0], true, 0L, (short)0, _gatekeeper);
           DataInputStream dis = new DataInputStream(_connection.getInputStream());
           // The first int sent over the new connection becomes the stream id that create later
           // passes to the gatekeeper; an IOException while connecting or reading becomes
           // COMM_FAILURE.
           _streamId = dis.readInt();
        }
        catch (IOException ioe)
        {
           throw new COMM_FAILURE(ioe.toString());
        }
        
        // The cast requires the manager to be a GenericSCM; bidirectional export publishes the
        // profile in the ORB's listen point table.
        if (((GenericSCM)scm).exportBiDir())
            _orb.listenpointTable().updateEndPoints(transport(), scm, _profile);

        if (_logLevel >= 6)
            _logger.info(null, name + " has been started at "+ tab[0].host_name + ":" + tab[0].port);
    }
     
    public synchronized ProtocolAdapter accept(long timeout)
    {
        // Only the first call gets a protocol adapter for the connection. Every later call waits,
        // swallowing interrupts, until destroy sets _shutdown, then closes the connection and
        // returns null.
        if(!_accepted)
        {
            _accepted = true;
            return new ServerProtocolAdapter(_orb, _connection, _scm);
        }
        else
        {
            while (!_shutdown)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            _connection.close();
            return null;
        }
    }

    public synchronized void destroy() 
    {
        // Sets the flag under the same lock that accept waits on, then wakes one waiting thread.
        _shutdown = true;
        notify();
    }

    public String protocol() { return transport(); }

    public String transport() { return "ssl";}

    public String getGatekeeper()
    {
        return _ior;
    }
    
    /**
     * Matches only profiles with tag 0 whose tag-20 component has this listener's SSL port and
     * whose host equals the gatekeeper profile's host, and returns null if none match.
     */
    private ProfileBodyValue getMyProfile( IORValue ior )
    {
        for(int i = 0; i < ior.profiles.length; i ++)
        {
            if( ior.profiles[i].tag() == 0 )
            {
               ProfileBodyValue pbv = (ProfileBodyValue)ior.profiles[i];
               for(int j = 0; j < pbv.components.length; j ++)
               {
                  if (pbv.components[j].tag() == 20)
                  {
                    SSLComponentValue comp = (SSLComponentValue)pbv.components[j];
                    if (_sslPort == comp.port() && _profile.host.equals(pbv.host))
                        return pbv;
                  }
               }
            }
        }
        return null;
    }

    private void addIntoAllIOP(CSISecMechListValue value, IORValue ior)
    {
        // Every mechanism's transport must be a TLSComponentValue, because each one is cast to
        // that type below.
        CompoundSecMechValue[] in = value.getMechs();
        for(int i = 0; i < ior.profiles.length; i ++)
        {
            if( ior.profiles[i].tag() == 0 )
            {
               String host = null;
               int port = 0;
               ProfileBodyValue pbv = (ProfileBodyValue)ior.profiles[i];
               host = pbv.host;
               int size = pbv.components.length;
               for(int j = 0; j < pbv.components.length; j ++)
               {
                  if (pbv.components[j].tag() == 20)
                  {
                    SSLComponentValue comp = 
                        (SSLComponentValue)pbv.components[j];
                    // The port comes from the first tag-20 component; a profile without one keeps
                    // port 0.
                    port = comp.port();
                    break;
                  }
               }
               for (int j = 0; j < in.length; j ++)
               {
                 TLSComponentValue comp = (TLSComponentValue)in[j].transport_mech();
                 TransportAddress[] add = comp.addresses();
                 for(int k = 0; k < add.length; k ++)
                 {
                   // The addresses are rewritten in place before value.copy() is called for this
                   // profile, so each profile's appended copy is taken while the addresses hold
                   // that profile's host and port.
                   add[k].host_name = host;
                   add[k].port = (short)port;
                 }
               }
               // Grows the component array by one, keeping the existing components and placing the
               // mechanism list at the end.
               ComponentValue[] newComp = new ComponentValue[size + 1];
               System.arraycopy(pbv.components, 0, newComp, 0, size);
               newComp[size] = value.copy();
               pbv.components = newComp;
            }
        }
    }
 
    // this is implementation of IORCreationInterceptor
    // for callback listener 
    public void create(POA poa, IORValueHolder holder)
    {
        IORValue ior = holder.value;
        ProfileBodyValue pbv = getMyProfile(ior);
        // IORs with no profile for this listener are left untouched in the holder.
        if (pbv != null)
        {
            CSISecMechListValue value = null;
            for(int i = 0; i < pbv.components.length; i ++)
               {
                  // Only the first component with tag 33 is used, cast to CSISecMechListValue.
                  if (pbv.components[i].tag() == 33)
                    {
                        value = (CSISecMechListValue)pbv.components[i];
                        break;
                    }
               }
     
            //call gatekeeper to make the server object visible
            org.omg.CORBA.Object obj = _orb.iorToObject(ior);
            // The reference returned by the gatekeeper replaces the original IOR, so the mechanism
            // list found above has to be added again to the new IOR's profiles.
            obj = _gatekeeper.exportWebServerAs(obj, new String[]{ior.type_id}, _streamId);
            ior = _orb.objectToIor(obj);
          
            if(value != null)
                addIntoAllIOP(value, ior);
            holder.value = ior;
            return;
        }
    }

    public void setGatekeeper(String gatekeeperIOR)
    {
      // Null, empty and the literal string "null" are ignored, so any earlier _ior is kept.
      if (gatekeeperIOR == null || gatekeeperIOR.equals("") || gatekeeperIOR.equals("null"))
        {
          return;
        }
      else
        {
            _ior = gatekeeperIOR;
          }
    }

    private ORB _orb;
    private AliasManager _gatekeeper;
    /**
     * Stream id read from the gatekeeper connection in the constructor.
     */
    private int _streamId;
    private ProfileBodyValue _profile;
    private int _sslPort;
    private SSLConnection _connection;
    /**
     * _accepted and _shutdown change only under this object's lock, which accept and destroy
     * share.
     */
    private boolean _accepted = false;
    private boolean _shutdown;
    private String _ior;
    private ServerConnectionManager _scm;
    private SimpleLogger _logger;
    private int _logLevel;
}
