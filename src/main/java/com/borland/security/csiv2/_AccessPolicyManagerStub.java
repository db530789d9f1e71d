/*
 * Client-side proxy for the AccessPolicyManager interface: each operation runs in a retry loop
 * that either marshals the call to a remote object or hands it to a servant in the same process.
 * On the remote path, arguments are written into a request stream, `_invoke` sends it, and the
 * reply is decoded. On the local path, `_servant_preinvoke` supplies a servant; it is called
 * directly when it implements the interface, and otherwise through its InvokeHandler using
 * in-memory streams. Every local call reports normal or exceptional completion to a
 * ServantObjectExt and ends with `_servant_postinvoke`.
 */
package com.borland.security.csiv2;

import com.inprise.vbroker.CORBA.portable.ObjectImpl;
import com.inprise.vbroker.orb.VBResponseHandler;

/**
Stub for the AccessPolicyManager interface.
<P>
An instance of this interface represents an 'AccessPolicyManager',
which returns ObjectAccessPolicy for a particular object.
*/
public class _AccessPolicyManagerStub extends ObjectImpl
    implements com.borland.security.csiv2.AccessPolicyManager
{
    /**
     * Passed to `_servant_preinvoke` so the ORB can decide whether a co-located servant can take a
     * direct Java call for this interface.
     */
    static final public java.lang.Class _opsClass = com.borland.security.csiv2.AccessPolicyManager.class;
    /**
     * Repository id list returned by `_ids`, naming the single interface this stub speaks for.
     */
    private static String [] __ids = {
       "IDL:borland.com/csiv2/AccessPolicyManager:1.0"};

    public String[] _ids ()
    {
        return __ids;
    }

    /**
     * Reads the domain attribute; the operation name "_get_domain" follows the CORBA convention
     * for attribute getters, and no arguments are marshaled.
     */
    public java.lang.String domain()
    {
        // The loop is left only by return or throw; `continue` restarts the call, which re-checks
        // `_is_local` each time.
        while (true) {
            if( !_is_local() ) {
                org.omg.CORBA.portable.InputStream $in = null;
                try {
                    org.omg.CORBA.portable.OutputStream $out = null;
                    // The second argument asks for a reply, which `_invoke` then returns as `$in`.
                    $out = _request( "_get_domain", true );
                    $in = _invoke( $out );
                    String $result = $in.read_string();
                    return $result;
                }
                catch( org.omg.CORBA.portable.ApplicationException $ex ) {
                    // The interface declares no user exceptions, so any application exception is
                    // turned into UNKNOWN carrying its repository id.
                    String id = $ex.getId();
                    throw new org.omg.CORBA.UNKNOWN( "Unexpected User Exception: " + id );
                }
                catch( org.omg.CORBA.NO_RESPONSE $ex ) {
                    // Only this one minor code yields a null result; any other NO_RESPONSE is
                    // rethrown unchanged.
                    if( $ex.minor == 1330446435 ) {
                        return null;
                    }
                    throw $ex;
                }
                catch( org.omg.CORBA.portable.RemarshalException $rm ) {
                    // The ORB wants the request marshaled again, so the whole call is retried from
                    // the top of the loop.
                    continue;
                }
                finally {
                    // Runs on every exit, including when `_invoke` failed and `$in` is still null.
                    _releaseReply( $in );
                }
            }
            else {
                org.omg.CORBA.portable.ServantObject so = _servant_preinvoke( "_get_domain",
                                                                              _opsClass );
                // A null ServantObject means no local servant is available right now, so the loop
                // retries and may take the remote path.
                if( so == null )
                    continue;
                com.borland.security.csiv2.AccessPolicyManager servant;
                try {
                    // When the servant does not implement AccessPolicyManager, the cast fails and
                    // the call goes through its InvokeHandler instead.
                    servant = (com.borland.security.csiv2.AccessPolicyManager)so.servant;
                }
                catch( ClassCastException $ex ) {
                    org.omg.CORBA.portable.InputStream $in = null;
                    try {
                        org.omg.CORBA.portable.OutputStream $output = _orb().create_output_stream();
                        // The handler gets its own output streams, separate from the request
                        // stream built in `$output`.
                        VBResponseHandler $rh = VBResponseHandler.getResponseHandler( _orb().create_output_stream(), _orb().create_output_stream() );
                        // The empty request stream is turned into input for the servant, and the
                        // stream the handler returns is reread as the reply.
                        $in = ((org.omg.CORBA.portable.InvokeHandler)so.servant)._invoke( "_get_domain",
                                                                                          $output.create_input_stream(),
                                                                                          $rh ).create_input_stream();
                        String $result = $in.read_string();
                        // Completion is reported before returning, so a ServantObjectExt sees the
                        // outcome of every local call.
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).normalCompletion();
                        return $result;
                    }
                    catch( RuntimeException ex ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(ex);
                        throw ex;
                    }
                    catch( Error err ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(err);
                        throw err;
                    }
                    finally {
                        // This catch block always returns or throws, so the direct-call code below
                        // never runs after it; its cleanup happens here.
                        _servant_postinvoke( so );
                        _releaseReply( $in );
                    }
                }
                // Direct Java call on the co-located servant, with no marshaling at all.
                try {
                    try {
                        String $result = servant.domain(
);
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).normalCompletion();
                        return $result;
                    }
                    catch( RuntimeException ex ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(ex);
                        throw ex;
                    }
                    catch( Error err ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(err);
                        throw err;
                    }
                } finally {
                    // Releases the servant on every exit from the direct call, whether it returned
                    // or threw.
                    _servant_postinvoke( so );
                }
            }
        }
    }

    /**
     * Asks the manager for the access policy of one object, identified by servant, POA id and
     * object key.
     */
    public com.borland.security.csiv2.ObjectAccessPolicy getAccessPolicy(org.omg.PortableServer.Servant sub,
                                                                         byte[] poaId,
                                                                         byte[] objectKey)
    {
        while (true) {
            if( !_is_local() ) {
                org.omg.CORBA.portable.InputStream $in = null;
                try {
                    org.omg.CORBA.portable.OutputStream $out = null;
                    $out = _request( "getAccessPolicy", true );
                    // The arguments are written in the order sub, poaId, objectKey; the receiving
                    // side must read them in the same order.
                    org.omg.PortableServer.ServantHelper.write( $out, sub );
                    org.omg.PortableServer.ObjectIdHelper.write( $out, poaId );
                    org.omg.CORBA.OctetSequenceHelper.write( $out, objectKey );
                    $in = _invoke( $out );
                    // The reply holds only the ObjectAccessPolicy, decoded by its helper.
                    com.borland.security.csiv2.ObjectAccessPolicy $result = com.borland.security.csiv2.ObjectAccessPolicyHelper.read( $in );
                    return $result;
                }
                catch( org.omg.CORBA.portable.ApplicationException $ex ) {
                    String id = $ex.getId();
                    throw new org.omg.CORBA.UNKNOWN( "Unexpected User Exception: " + id );
                }
                catch( org.omg.CORBA.NO_RESPONSE $ex ) {
                    // As in `domain`, only this minor code turns NO_RESPONSE into a null policy.
                    if( $ex.minor == 1330446435 ) {
                        return null;
                    }
                    throw $ex;
                }
                catch( org.omg.CORBA.portable.RemarshalException $rm ) {
                    continue;
                }
                finally {
                    _releaseReply( $in );
                }
            }
            else {
                org.omg.CORBA.portable.ServantObject so = _servant_preinvoke( "getAccessPolicy",
                                                                              _opsClass );
                // Retry when no local servant is available; `_is_local` is checked again on the
                // next pass.
                if( so == null )
                    continue;
                com.borland.security.csiv2.AccessPolicyManager servant;
                try {
                    servant = (com.borland.security.csiv2.AccessPolicyManager)so.servant;
                }
                catch( ClassCastException $ex ) {
                    org.omg.CORBA.portable.InputStream $in = null;
                    try {
                        org.omg.CORBA.portable.OutputStream $output = _orb().create_output_stream();
                        VBResponseHandler $rh = VBResponseHandler.getResponseHandler( _orb().create_output_stream(), _orb().create_output_stream() );
                        // The local InvokeHandler path marshals the same three arguments in the
                        // same order as the remote path.
                        org.omg.PortableServer.ServantHelper.write( $output, sub );
                        org.omg.PortableServer.ObjectIdHelper.write( $output, poaId );
                        org.omg.CORBA.OctetSequenceHelper.write( $output, objectKey );
                        $in = ((org.omg.CORBA.portable.InvokeHandler)so.servant)._invoke( "getAccessPolicy",
                                                                                          $output.create_input_stream(),
                                                                                          $rh ).create_input_stream();
                        // The handler's reply is decoded just as a remote reply would be.
                        com.borland.security.csiv2.ObjectAccessPolicy $result = com.borland.security.csiv2.ObjectAccessPolicyHelper.read( $in );
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).normalCompletion();
                        return $result;
                    }
                    catch( RuntimeException ex ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(ex);
                        throw ex;
                    }
                    catch( Error err ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(err);
                        throw err;
                    }
                    finally {
                        _servant_postinvoke( so );
                        _releaseReply( $in );
                    }
                }
                try {
                    try {
                        // The direct call passes the caller's own array objects to the servant,
                        // where the marshaled paths pass copies taken from a stream.
                        com.borland.security.csiv2.ObjectAccessPolicy $result = servant.getAccessPolicy(
sub,poaId,objectKey);
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).normalCompletion();
                        return $result;
                    }
                    catch( RuntimeException ex ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(ex);
                        throw ex;
                    }
                    catch( Error err ) {
                        if( so instanceof org.omg.CORBA.portable.ServantObjectExt )
                            ((org.omg.CORBA.portable.ServantObjectExt)so).exceptionalCompletion(err);
                        throw err;
                    }
                }
                finally {
                    _servant_postinvoke( so );
                }
            }
        }
    }

}
