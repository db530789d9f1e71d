/*
 * Sends a GIOP request through a MessageRouting Router and blocks until the untyped reply handler
 * it registered posts a result. request copies the raw body, the service contexts and the first
 * IIOP profile's object key into a routing RequestInfo. invoke calls send_request and waits on
 * _monitor. The handler either fills _reply or, on a location forward, replaces the IOR and sets
 * _forwarded, so that invoke throws RemarshalException and the caller rebuilds the request.
 */
package com.borland.vbroker.MessageBroker;

import com.inprise.vbroker.GIOP.InputStream;
import com.inprise.vbroker.GIOP.OutputStream;
import com.inprise.vbroker.GIOP.ReplyMessage;
import com.inprise.vbroker.GIOP.ReplyStatusType;
import com.inprise.vbroker.GIOP.RequestMessage;
import com.inprise.vbroker.GIOP.Version;
import com.inprise.vbroker.IIOP.ProfileBodyValue;
import com.inprise.vbroker.IOP.IORHelper;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.IOP.IORValueImpl;
import com.inprise.vbroker.IOP.ServiceContext;
import com.inprise.vbroker.ProtocolEngine.MessageProtocolConnector;
import com.inprise.vbroker.orb.DelegateImpl;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.SE;
import com.inprise.vbroker.orb.ServerThreadInfo;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.MessageRouting.MessageBody;
import org.omg.MessageRouting.ReplyDestination;
import org.omg.MessageRouting.ReplyDisposition;
import org.omg.MessageRouting.RequestInfo;
import org.omg.MessageRouting.Router;
import org.omg.MessageRouting.UntypedReplyHandler;
import org.omg.MessageRouting.UntypedReplyHandlerHelper;
import org.omg.MessageRouting.UntypedReplyHandlerPOA;
import org.omg.Messaging.PolicyValue;
import org.omg.PortableServer.POA;

public class RouterStubDelegate
    extends DelegateImpl
{
    private Router _router;
    /**
     * Set by the reply handler on a location forward and cleared by invoke when it raises
     * RemarshalException.
     */
    private boolean _forwarded = false;
    /**
     * Set by the handler under _monitor so that a reply arriving before invoke starts waiting is
     * not lost.
     */
    private boolean _reply_available = false;
    private Object _monitor = new Object();

    private ReplyMessage _reply = null;

    private POA _rootPOA;

    /**
     * Activates the root POA manager so the per-request reply handler servants can receive calls;
     * a failure is only printed.
     */
    public RouterStubDelegate (ORB orb, IORValue ior, Router router) {
        super(orb, ior);
        this._router = router;

        try {
            _rootPOA = (POA) _orb.resolve_initial_references("RootPOA");
            _rootPOA.the_POAManager().activate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RequestInfo request (org.omg.CORBA.Object target,
                                RequestMessage reqmsg,
                                ServerThreadInfo info)
    {
        info.setAttribute("connector", realConnector(target));

        MessageProtocolConnector mpc = (MessageProtocolConnector) connector(target);
        InputStream in = (InputStream) reqmsg.messageReader();

        // A fresh handler servant is implicitly activated for each request and deactivated again
        // in invoke once a final reply is taken.
        UntypedReplyHandler replyHandler = UntypedReplyHandlerHelper.narrow(
            new UntypedReplyHandlerImpl(this, reqmsg)._this(_orb));

        ReplyDestination reply_destination =
                new ReplyDestination(ReplyDisposition.UNTYPED, replyHandler, new String[0]);

        // Stays -1, with an empty object key, if the IOR has no IIOP profile; otherwise the first
        // IIOP profile is used.
        short profileIndex = -1;
        byte[] target_ref = new byte[0];

        for(short i= 0; i < _current_ior.profiles.length; i++) {
            if(_current_ior.profiles[i].tag() == TAG_INTERNET_IOP.value) {
                profileIndex = i;
                target_ref = ((ProfileBodyValue)_current_ior
                    .profiles[i]).object_key.toOctetSequence();
                break;
            }
        }

        // GIOP message size excludes the 12-byte header, so this counts the bytes from the payload
        // offset to the end. For example, size 100 and offset 40 give 72 bytes.
        int len = reqmsg.messageSize() + 12 - reqmsg.payloadOffset();
        in.offset(reqmsg.payloadOffset());
        byte[] body = new byte[len];
        in.read_octet_array(body, 0, len);
        MessageBody body2 = new MessageBody(body, in.byteOrder());

        short gv = reqmsg.version();
        // The short packs major in the high byte and minor in the low byte; for example, 0x0102
        // splits into 1 and 2.
        Version version = new Version((byte)(gv>>>8), (byte)gv);
        ServiceContext[] cons = reqmsg.serviceContexts();
        org.omg.IOP.ServiceContext[] inCons = new org.omg.IOP.ServiceContext[cons.length];
        for (int i=0; i<cons.length; i++) {
            inCons[i] = new org.omg.IOP.ServiceContext(cons[i].context_id, cons[i].context_data);
        }
        org.omg.MessageRouting.RequestMessage out_msg =
            new org.omg.MessageRouting.RequestMessage(version, inCons, reqmsg.responseFlags(),
            new byte[3], target_ref, reqmsg.operation(), body2);

        Router[] prev_routers = new Router[0];
        Router[] next_routers = new Router[0];

        return new RequestInfo(prev_routers, next_routers, target, profileIndex,
           reply_destination, new PolicyValue[0], out_msg);
    }

    /**
     * If send_request fails, a status-2 reply with request id 0 is built locally from the
     * exception, the handler is deactivated, and no wait happens. Otherwise the call blocks until
     * the handler signals.
     */
    public synchronized ReplyMessage invoke(RequestInfo info)
        throws RemarshalException
    {
        try {
            _router.send_request(info);
        }
        catch (Throwable e) {
            if (_orb.debug) {
                e.printStackTrace();
            }
           SystemException se;

            // Non-system throwables are wrapped in UNKNOWN carrying their text, so the reply
            // always holds a system exception.
            if (e instanceof SystemException)
                se = (SystemException)e;
            else
                se = new UNKNOWN(e.toString());

            short ver = (short)((info.payload.giop_version.major << 8)+info.payload.giop_version.minor);
            OutputStream out = new OutputStream(_orb, ver);
            out.byteOrder(info.payload.body.byte_order);
            SE.write(out, se);
            InputStream in = (InputStream)out.create_input_stream();
            // reply status 2: system exception
            _reply = new ReplyMessage(_orb, in.byteOrder(), ver, 0, new ServiceContext[0],
                2);
            _reply.set_input_stream(in);

            try {
                _rootPOA.deactivate_object(_rootPOA.reference_to_id(info.reply_destination.handler));
            }
            catch (Exception e2) {
                if (_orb.debug)
                    e2.printStackTrace();
            }
            return _reply;
        }
        // wait(0) waits with no time limit. An interrupt does not end the wait; it is remembered
        // and re-asserted after the reply arrives.
        if (!_reply_available) {
        	synchronized (_monitor) {
        		boolean interrupted = false;
        		while (!_reply_available) {
	        		try	{
	        			_monitor.wait(0);
					}
					catch (InterruptedException e) {
						interrupted = true;
					}
        		}
        		_reply_available = false;
        		if (interrupted)
        			Thread.currentThread().interrupt();
        	}
        }
        // Reset so the next invoke waits again. A forward leaves _reply untouched and makes the
        // caller re-send.
        _reply_available = false;
        if (_forwarded) {
        	_forwarded = false;
        	throw new RemarshalException();
        }
        else {
        	try {
                _rootPOA.deactivate_object(_rootPOA.reference_to_id(info.reply_destination.handler));
            }
            catch (Exception e) {
                if (_orb.debug)
                    e.printStackTrace();
            }
        	return _reply;
        }
    }
    static class UntypedReplyHandlerImpl
        extends UntypedReplyHandlerPOA
    {
    	private final RouterStubDelegate delegate;
        private RequestMessage _request;
        public UntypedReplyHandlerImpl(RouterStubDelegate delegate, RequestMessage reqmsg) {
        	this.delegate = delegate;
            _request = reqmsg;
        }

        /**
         * Copies the routed body into a stream using the request's GIOP version and the reply's
         * byte order. Statuses 0 to 2 become a ReplyMessage carrying the original request id.
         * Statuses 3 and 4 read a new IOR from the body; 4 also replaces the base _ior. Any other
         * status only wakes the waiter.
         */
        public void reply(String reply_rep_id, ReplyStatusType status, MessageBody reply)
        {
            OutputStream out = new OutputStream(
                delegate._orb, _request.version());
            out.byteOrder(reply.byte_order);
            out.write_octet_array(reply.body, 0, reply.body.length);
            InputStream in = (InputStream)out.create_input_stream();

            switch (status.value()) {
                case 0 : // no exception
                case 1 : // user exception
                case 2 : // system exception
                    delegate._reply = new ReplyMessage(delegate._orb, _request.byteOrder(),
                        _request.version(), _request.request_id(), new ServiceContext[0], status.value());
                    delegate._reply.set_input_stream(in);
                    break;
                case 3 : // location forward
                    synchronized (this) {
					    delegate._current_ior = new IORValueImpl(delegate._orb, IORHelper.read(in));
					    delegate._state &= 1;
					    delegate._state |= 0x10;
					    delegate._forwarded = true;
				    }
                    break;
                case 4 : // permanent location forward
                    synchronized (this) {
					    delegate._current_ior = delegate._ior = new IORValueImpl(delegate._orb, IORHelper.read(in));
					    delegate._state &= 1;
					    delegate._state |= 0x10;
					    delegate._forwarded = true;
					}
                    break;
            }

            // Setting the flag under the same monitor that invoke waits on pairs each reply with
            // exactly one wake-up.
            synchronized (delegate._monitor) {
            	delegate._reply_available = true;
				delegate._monitor.notify();
			}
        }
    }
}
