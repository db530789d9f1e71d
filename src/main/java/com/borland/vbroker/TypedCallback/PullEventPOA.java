/*
 * Server-side skeleton base: a servant subclass implements pull_typed_event, and each incoming
 * request is matched by operation name, its arguments are unmarshalled, and the servant is called.
 */
package com.borland.vbroker.TypedCallback;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * PullEventPOA generated from IDL interface "PullEvent"
 *
 */

public abstract class PullEventPOA
    extends org.omg.PortableServer.Servant
    implements org.omg.CORBA.portable.InvokeHandler, PullEventOperations
{
    public PullEvent _this() { return PullEventHelper.narrow(super._this_object()); }
    public PullEvent _this(org.omg.CORBA.ORB orb) { return PullEventHelper.narrow(super._this_object(orb)); }

    public String[] _all_interfaces (org.omg.PortableServer.POA poa, byte[] objectId)
    {
        return __ids;
    }
    private static String[] __ids = {
        "IDL:borland.com/TypedCallback/PullEvent:1.0"
    };

    /**
     * Maps each operation name to {interface index, method id}; a name with no entry makes _invoke
     * throw BAD_OPERATION.
     */
    private static java.util.Dictionary _methods = new java.util.Hashtable();
    static {
        // Two element array: first element is an index for PullEventPOA._invoke
        // second element is a method id number specific to a given interface
        _methods.put("pull_typed_event", new int[]{0, 0});
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
        int[] _method_info = (int[]) _methods.get(method);
        if (_method_info == null)
            throw new org.omg.CORBA.BAD_OPERATION();

        // find index of target interface and invoke
        switch (_method_info[0]) {
            case 0: return _invoke(this, _method_info[1], in, rh);
            default: throw new org.omg.CORBA.BAD_OPERATION();
        }
    }

    /**
     * Static and typed on PullEventOperations, so any implementation of the operations can be the
     * target, not only this servant.
     */
    public static OutputStream _invoke(PullEventOperations target, int methodId, InputStream in, ResponseHandler rh)
    {
        org.omg.CORBA.portable.OutputStream __out = null;
        switch (methodId) {
            case 0: {
                // Arguments are read in the order the stub writes them, object then boolean;
                // swapping the reads would misparse the request. The reply is created only after
                // the call returns, so an exception from the servant leaves this method before any
                // reply stream exists.
                target.pull_typed_event(
                    (in).read_Object(),
                    (in).read_boolean()
                );
                __out = (rh).createReply();
                break;
            }
            default: throw new org.omg.CORBA.BAD_OPERATION();
        }
        return __out;
    }
}
