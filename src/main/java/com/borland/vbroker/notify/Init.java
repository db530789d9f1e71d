/*
 * Plugs into the ORB as a service loader and as a resolver for two initial-reference names. init
 * registers this object for both names with the ServiceResolver manager and keeps the
 * ObjectKeyAliasing manager; later lookups call resolve, which routes by name. The
 * event-dispatcher name yields a new reference built from the current POA context, while the
 * notification-service name yields a cached reference aliased once under its name. shutdown drops
 * the ORB, the key manager and the cached reference.
 */
package com.borland.vbroker.notify;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentHelper;

final public class Init
    implements com.inprise.vbroker.interceptor.ServiceLoader,
               com.inprise.vbroker.interceptor.ServiceResolverInterceptor,
               PSAConstants
{
    private com.inprise.vbroker.orb.ORB _orb;
    private com.inprise.vbroker.InterceptorExt.ObjectKeyAliasInterceptorManager _keyManager;
    private boolean _registered;
    private org.omg.CORBA.Object _serviceObject;

    final public void init(org.omg.CORBA.ORB orb) {

        // The cast requires the com.inprise ORB implementation; any other ORB class throws
        // ClassCastException.
        _orb = (com.inprise.vbroker.orb.ORB)orb;

        com.inprise.vbroker.interceptor.InterceptorManagerControl manager = _orb.interceptorManager();
        com.inprise.vbroker.interceptor.ServiceResolverInterceptorManager resolverManager = (com.inprise.vbroker.interceptor.ServiceResolverInterceptorManager)manager.get_manager("ServiceResolver");
        resolverManager.add(_serviceNames[0], this); // add interceptor
        resolverManager.add(_serviceNames[1], this); // add interceptor
        _keyManager = (com.inprise.vbroker.InterceptorExt.ObjectKeyAliasInterceptorManager)manager.get_manager("ObjectKeyAliasing");
        if(_orb.debug)
            _orb.println("Notification service initialized.");
    }

    final public void init_complete(org.omg.CORBA.ORB orb) {}

    public void shutdown(org.omg.CORBA.ORB orb) {
        _keyManager = null;
        _serviceObject = null;
        _orb = null;
    }

    /**
     * Matching depends on _serviceNames order: index 0 is the notification service and index 1 the
     * event dispatcher; any other key returns null.
     */
    final public org.omg.CORBA.Object resolve(String key) {
        if (key.equals(_serviceNames[0]))
            return resolveNotificationService(key);
        else if (key.equals(_serviceNames[1]))
            return resolveEventDispatcher(key);
        else
            return null;
    }

    private org.omg.CORBA.Object resolveEventDispatcher(String key) {
        try {
            // Resolution goes on only while the eventBatch property, true by default, is enabled.
            if (!_orb.getPropertyManager().getBoolean("vbroker.orb.consumer.eventBatch", true))
                throw new org.omg.CORBA.NO_IMPLEMENT();
            Current poaCurrent =
                CurrentHelper.narrow(_orb.resolve_initial_references("POACurrent"));
            // Builds the dispatcher's object key: a fixed octet prefix, a false flag, the
            // VCT_SEQUENCE_EVENT code, then the full name of the POA and the object id of the
            // request being served, so this has to run inside a POA dispatch for POACurrent to
            // answer.
            com.inprise.vbroker.orb.CDROutputStream os = (com.inprise.vbroker.orb.CDROutputStream)_orb.create_output_stream();
            os.write_octet_array(("VBI").getBytes(), 0, ("VBI").length());
            os.write_boolean(false);
            os.write_long(VCT_SEQUENCE_EVENT);
            os.write_string(((com.inprise.vbroker.poa.POAImpl)poaCurrent.get_POA()).the_full_name());
            byte[] key_bytes = poaCurrent.get_object_id();
            os.write_long(key_bytes.length);
            os.write_octet_array(key_bytes, 0, key_bytes.length);
            org.omg.CORBA.Object eventDispatcher =
                PSAImpl._get_handler_poa(_orb).create_reference_with_id(os.toByteArray(), "IDL:omg.org/CORBA/Object:1.0");
            os.destroy();
            // The reference created on the handler POA gets one extra tagged profile appended
            // after its existing ones, and the IOR is then turned back into an object reference of
            // class ObjectImpl.
            com.inprise.vbroker.IOP.TaggedProfile localProfile = new com.inprise.vbroker.IOP.TaggedProfile(1447645955, new byte[] {0});
            com.inprise.vbroker.IOP.IOR ior = _orb.objectToIor(eventDispatcher).toIOR();
            com.inprise.vbroker.IOP.TaggedProfile[] profiles = ior.profiles;
            com.inprise.vbroker.IOP.TaggedProfile[] newProfiles =
                new com.inprise.vbroker.IOP.TaggedProfile[ior.profiles.length + 1];
            int i = 0;
            for (; i < ior.profiles.length; i++)
                newProfiles[i] = ior.profiles[i];
            newProfiles[i] = localProfile;
            ior.profiles = newProfiles;
            return _orb.iorToObject(objectImplClass == null ? (objectImplClass = loadClass("com.inprise.vbroker.orb.ObjectImpl")) : objectImplClass, ior);
        } catch (Exception e) {
            // Any exception in the steps above, including the property check and POA context
            // lookups, reaches the caller as INTERNAL.
            throw new org.omg.CORBA.INTERNAL();
        }
    }
    static Class objectImplClass;

    private org.omg.CORBA.Object resolveNotificationService(String key) {
        if(_orb.debug)
            _orb.println("com.borland.vbroker.notify.Init.resolve entered.");
        if (!key.equals(_serviceNames[0]))
            return null;
        // The reference is looked up once and cached; _registered ensures the alias from the
        // service name's bytes to the stringified reference is added at most once.
        if(_serviceObject == null) {
            _serviceObject = findNotificationService();
            if (!_registered && _serviceObject != null) {
                _keyManager.addAlias(_serviceNames[0].getBytes(),
                                     _orb.object_to_string(_serviceObject));
                _registered = true;
            }
        }
        return _serviceObject;
    }

    private org.omg.CORBA.Object findNotificationService() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    private String[] _serviceNames = new String[] { "NotificationService", "VISEventDispatcher" };

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
