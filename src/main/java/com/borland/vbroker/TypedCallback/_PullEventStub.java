/*
 * Client-side proxy for PullEvent that either marshals pull_typed_event into a remote request or,
 * when the ORB reports the target as local, calls the servant directly. Both paths sit in a loop
 * that reruns the whole call whenever the ORB asks for it.
 */
package com.borland.vbroker.TypedCallback;

/**
 * _PullEventStub generated from IDL interface "PullEvent"
 *
 */

public class _PullEventStub
    extends org.omg.CORBA.portable.ObjectImpl
    implements PullEvent
{
    public String[] _ids() {return __ids;}

    private static String[] __ids = {
        "IDL:borland.com/TypedCallback/PullEvent:1.0"
    };

    /**
     * Computed at class load and passed to _servant_preinvoke as the type the local servant must
     * implement.
     */
    public static final Class _opsClass = _PullEventStub.pullEventOperationsClass == null ? (_PullEventStub.pullEventOperationsClass = loadClass("com.borland.vbroker.TypedCallback.PullEventOperations")) : _PullEventStub.pullEventOperationsClass;

    public void pull_typed_event(final org.omg.CORBA.Object the_data, final boolean data_is_any) {
        boolean ___repeat = true;
        while (___repeat) {
            ___repeat = false;

            if (_is_local() == false) {
                org.omg.CORBA.portable.OutputStream ____out = null;
                org.omg.CORBA.portable.InputStream  ____in  = null;
                try {
                    // Asks for a reply, so the call is two-way and _invoke returns the reply
                    // stream.
                    ____out = _request("pull_typed_event", true);

                    ____out.write_Object( (the_data));
                    ____out.write_boolean( (data_is_any));

                    ____in = _invoke(____out);

                } catch(org.omg.CORBA.portable.ApplicationException ex) {
                    // The operation declares no user exceptions, so any that arrives is reported
                    // as UNKNOWN carrying its repository id.
                    final String _id = ex.getId();
                    throw new org.omg.CORBA.UNKNOWN("Unexpected User Exception: " + _id);

                } catch(org.omg.CORBA.portable.RemarshalException ex) {
                    // The ORB asked for the request to be marshalled and sent again; the loop runs
                    // once more, possibly taking the local path.
                    ___repeat = true;
                } finally {
                    _releaseReply(____in);
                }
            } else {
                final org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("pull_typed_event", _opsClass);
                // No local servant was obtained, so the loop retries and _is_local is asked again.
                if (_so == null) { ___repeat = true; continue; }

                final PullEventOperations _target = (PullEventOperations) _so.servant;
                try {
                    _target.pull_typed_event(the_data, data_is_any);
                    // The ServantObjectExt hooks tell the ORB whether the local call ended
                    // normally or with the given throwable, before postinvoke releases the
                    // servant.
                    if (_so instanceof org.omg.CORBA.portable.ServantObjectExt) ((org.omg.CORBA.portable.ServantObjectExt) _so).normalCompletion();
                } catch(RuntimeException ex) {
                    if (_so instanceof org.omg.CORBA.portable.ServantObjectExt) ((org.omg.CORBA.portable.ServantObjectExt) _so).exceptionalCompletion(ex);
                    throw ex;
                } catch(Error ex) {
                    if (_so instanceof org.omg.CORBA.portable.ServantObjectExt) ((org.omg.CORBA.portable.ServantObjectExt) _so).exceptionalCompletion(ex);
                    throw ex;
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
    }
    static Class pullEventOperationsClass;

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
