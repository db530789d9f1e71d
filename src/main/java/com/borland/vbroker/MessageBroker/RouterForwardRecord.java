/*
 * Sends forwarded requests through a MessageRouting Router instead of calling the target directly.
 * bindRecord replaces the stub's delegate with a RouterStubDelegate built from the stub's IOR. It
 * also applies any INVOCATION_POLICIES attribute left on the server thread. invoke then builds
 * routing request info and keeps calling until a reply comes back.
 */
package com.borland.vbroker.MessageBroker;

import com.borland.vbroker.NativeMessaging.RequestDesc;
import com.inprise.vbroker.CORBA.portable.Delegate;
import com.inprise.vbroker.GIOP.ReplyMessage;
import com.inprise.vbroker.GIOP.RequestMessage;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.ServerThreadInfo;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.MessageRouting.RequestInfo;
import org.omg.MessageRouting.Router;

public class RouterForwardRecord
    extends ForwardRecord
{
    private Router _router;
    RouterStubDelegate _delegate;

    public RouterForwardRecord (ORB orb,
                                org.omg.CORBA.Object target,
                                RequestDesc request,
                                Router router)
    {
        super(orb, target, request);
        _router = router;
    }

    protected ForwardRecord bindRecord(com.inprise.vbroker.CORBA.Object stub,
                    ServerThreadInfo thrdInfo)
    {
	    IORValue ior = ((Delegate)((ObjectImpl)stub)._get_delegate()).ior_value(stub);
	    _delegate = new RouterStubDelegate(_orb, ior, _router);

        byte[] policies = (byte[])thrdInfo.getAttribute("INVOCATION_POLICIES");

        // The policies attribute is removed once applied, so it is consumed by this binding alone.
        if (policies != null) {
		    thrdInfo.removeAttribute("INVOCATION_POLICIES");
		    set_policy_overrides(_delegate, policies);
		}

		((ObjectImpl)stub)._set_delegate(_delegate);
		return this;
	}

    public ReplyMessage invoke (RequestMessage request,
                                ServerThreadInfo info)
    {
        RequestInfo rinfo = _delegate.request(_target, request, info);

        // A RemarshalException signals a location forward, so the request info is rebuilt from the
        // delegate's updated IOR. Any other exception is printed and the same info is sent again.
        // The loop ends only when a reply is returned.
        while (true) {
            try {
                return _delegate.invoke(rinfo);
            }
            catch (RemarshalException rex) {
            	rinfo = _delegate.request(_target, request, info);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs bindRecord to have run first; before that _delegate is null.
     */
    public String toString() {
        return "RouterForwardRecord["+_delegate.toString()+"]";
    }
}
