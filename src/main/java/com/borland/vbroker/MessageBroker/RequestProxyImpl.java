/*
 * Serves a request proxy for one target. Its group name, taken from the owning RequestAgentImpl,
 * keys every poll and destroy call the proxy makes. the_receiver lazily activates a
 * RequestReceiverImpl. Its _invoke turns each incoming GIOP request into a poller, hands the
 * poller to the shared dispatcher, and may wait for the reply. destroy marks the proxy dead, so
 * the synchronized accessors then raise OBJECT_NOT_EXIST. It deactivates the receiver and the
 * proxy either at once or from a Destroyer thread once the group drains.
 */
package com.borland.vbroker.MessageBroker;

import com.borland.vbroker.NativeMessaging.NMContextData;
import com.borland.vbroker.NativeMessaging.NMContextDataHelper;
import com.borland.vbroker.NativeMessaging.ReplyRecipient;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.DuplicatedRequestTag;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.PollingGroupIsEmpty;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.RequestNotExist;
import com.borland.vbroker.NativeMessaging.RequestDesc;
import com.borland.vbroker.NativeMessaging.RequestInfo;
import com.borland.vbroker.NativeMessaging.RequestProxyPOA;
import com.inprise.vbroker.GIOP.GiopProtocolAdapter;
import com.inprise.vbroker.GIOP.ReplyMessage;
import com.inprise.vbroker.GIOP.RequestMessage;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.IOP.ServiceContext;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.util.DaemonThread;
import com.inprise.vbroker.util.TimedWaiter;
import com.inprise.vbroker.util.WaitCondition;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.NameValuePair;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class RequestProxyImpl
extends RequestProxyPOA
{
	private ORB _orb;
	private POA _poa;
	private org.omg.CORBA.Object _target;
	private String _rep_id;
	private ReplyRecipient _reply_recipient;
	private NameValuePair[] _props;
	private RequestAgentImpl _agentS;
	private org.omg.CORBA.Object _requestReceiver	= null;
	private IORValue _ior;
	private boolean _isIIOP10Object;
	private RequestDispatcher _dispatcher;
	private String _groupName;
	private PropertyMap _propMap;
	private boolean _isDestroying;

	/**
	 * One shared instance, thrown from _invoke whenever it returns no reply: oneway calls,
	 * asynchronous calls and waits that time out.
	 */
	private static NO_RESPONSE noResponseException
		= new NO_RESPONSE("Target not responded yet", 100, CompletionStatus.COMPLETED_NO);

	/**
	 * The dispatcher and the group name both come from the agent, and props is also parsed into a
	 * PropertyMap for later wait and reply checks.
	 */
	public RequestProxyImpl(ORB orb, POA poa, RequestAgentImpl agent,
		org.omg.CORBA.Object target,
		String rep_id,
		ReplyRecipient reply_recipient,
		NameValuePair[] props,
		IORValue ior,
		boolean isIIOP10Object) {
			_orb = orb;
			_poa = poa;
			_agentS = agent;
			_target = target;
			_rep_id = rep_id;
			_reply_recipient = reply_recipient;
			_props = props;
			_ior = ior;
			_isIIOP10Object = isIIOP10Object;
			_isDestroying = false;
			_dispatcher = agent.dispatcher();
			_groupName = agent.nextGroupName();
			_propMap = new PropertyMap(props);
	}

	public synchronized NameValuePair[] properties()
	{
		if (_isDestroying) {
			throw new OBJECT_NOT_EXIST("Proxy has been destroyed");
		}
		return _props;
	}

	/**
	 * Creates the receiver servant on the first call and caches its reference, so later calls
	 * return the same object. The reference is tagged with ComponentImpl(1). Any failure while
	 * building it surfaces as OBJECT_NOT_EXIST.
	 */
	public synchronized org.omg.CORBA.Object the_receiver()
	{
		if (_isDestroying) {
			throw new OBJECT_NOT_EXIST("Proxy has been destroyed");
		}
		if (_requestReceiver != null) {
			return _requestReceiver;
		}

		try {
			InvokeHandler receiverServant = new RequestReceiverImpl (this);

			_requestReceiver = _poa.servant_to_reference(
				(org.omg.PortableServer.Servant)receiverServant);

			ComponentImpl component =
				new ComponentImpl(1);

			ObjRefUtil.addComponent(_requestReceiver, component);

			return _requestReceiver;
		}
		catch (Exception ex) {
			if (_orb.debug)
				ex.printStackTrace();
			throw new OBJECT_NOT_EXIST("Could not create a typed proxy");
		}
	}

        /**
         * Does not check _isDestroying; it forwards straight to the agent under this proxy's group
         * name.
         */
        public byte[][] poll(int max_count, boolean block)
        throws PollingGroupIsEmpty {
		return _agentS.poll(_groupName, max_count, block);
	}

        public void destroy_request(byte[] request_tag)
        throws RequestNotExist {
		_agentS.destroy_poller(_groupName, request_tag);
	}

	/**
	 * Sets the destroyed flag first, so a second call raises OBJECT_NOT_EXIST. If an id lookup
	 * fails, that id stays null and the error is printed only in debug mode. With
	 * wait_for_completion false, a Destroyer thread waits for the group to empty before
	 * deactivating. With true, all pollers in the group are destroyed here and both objects are
	 * deactivated on this thread.
	 */
	public synchronized void destroy(boolean wait_for_completion) {
		if (_isDestroying) {
			throw new OBJECT_NOT_EXIST("Proxy has been destroyed");
		}
		_isDestroying = true;

		byte[] receiver_id = null;
		byte[] proxy_id = null;

		try {
			receiver_id = _poa.reference_to_id(_requestReceiver);

			// The proxy's own object id is obtained by converting this servant back to its
			// reference.
			org.omg.CORBA.Object self =
				_poa.servant_to_reference((org.omg.PortableServer.Servant)this);

			proxy_id = _poa.reference_to_id(self);
		}
		catch (Exception ex) {
			if (_orb.debug)
				ex.printStackTrace();
		}

		if (!wait_for_completion) {
			Destroyer destroyer = new Destroyer(this, receiver_id, proxy_id);
			destroyer.start();
		}
		else {
			_agentS.destroy_all_pollers(_groupName);
			try {
				_poa.deactivate_object(receiver_id);
				_poa.deactivate_object(proxy_id);
			}
			catch (Exception ex) {
				if (_orb.debug)
					ex.printStackTrace();
			}
		}
	}

	PropertyMap propMap() {
		return _propMap;
	}

	/**
	 * A daemon thread that blocks until the agent's group map reports this proxy's group empty,
	 * then deactivates the receiver and then the proxy.
	 */
	static class Destroyer extends DaemonThread {
		byte[] _receiverId;
		byte[] _proxyId;
		private final RequestProxyImpl proxy;

		Destroyer(RequestProxyImpl proxy, byte[] receiverId, byte[] proxyId ) {
			this.proxy = proxy;
			_receiverId = receiverId;
			_proxyId = proxyId;
		}

		public void run() {
			proxy._agentS.groupMap.waitTillEmpty(proxy._groupName);

			try {
				proxy._poa.deactivate_object(_receiverId);
				proxy._poa.deactivate_object(_proxyId);
			}
			catch (Exception ex) {
				if (proxy._orb.debug)
					ex.printStackTrace();
			}
		}
	}

	/**
	 * An untyped servant that accepts any operation sent to the receiver reference;
	 * _all_interfaces reports only the proxy's repository id.
	 */
	static class RequestReceiverImpl
	extends Servant
	implements InvokeHandler
	{
		private String[] _ids;
		private final RequestProxyImpl proxy;

		/**
		 * Counter for generated request tags, guarded by the lock on _ids.
		 */
		private int _nextTag;

		public RequestReceiverImpl(RequestProxyImpl proxy) {
			this.proxy = proxy;
			_nextTag = 0;
			_ids = new String[] { proxy._rep_id };
		}

		public String[] _all_interfaces(POA poa, byte[] objectId){
			return _ids;
		}

		public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler)
		{
			boolean responseExpected = false;

			RequestMessage request = (RequestMessage)((com.inprise.vbroker.GIOP.InputStream)in).message();
			// Clearing release_message keeps the request message from being released with this
			// call, because the same message is passed to the dispatcher below.
			request.release_message = false;
			responseExpected = request.replyExpected();

			ServiceContext requestServiceContext = null;
			ServiceContext[] ctxs = request.serviceContexts();
			// Takes the first service context with id 1447645967 and ignores any later one.
			for(int i = 0; i < ctxs.length; i++) {
				if(ctxs[i].context_id == 1447645967) {
					requestServiceContext = ctxs[i];
					break;
				}
			}

			// Fallback built from two empty byte arrays and a zero. It is kept when no matching
			// context exists or when the context's discriminator is not 0.
			RequestInfo req_info = new RequestInfo(new byte[0], new byte[0], 0);

			if (requestServiceContext != null) {
				com.inprise.vbroker.CORBA.portable.InputStream serviceContextStream =
					proxy._orb.create_cdr_input_stream(
						requestServiceContext.context_data);

				// The encapsulation starts with a byte-order boolean, which must be applied before
				// the rest is read.
				serviceContextStream.byteOrder(serviceContextStream.read_boolean());

				NMContextData cctx = NMContextDataHelper.read(serviceContextStream);

				switch (cctx.discriminator()) {
					case 0 :
						req_info = cctx.req_info();
						break;
					default :
						break;
				}
			}

			boolean isFirstTime = false;
			RequestDesc req_desc = new RequestDesc(proxy._target, proxy._rep_id, proxy._reply_recipient,
				req_info.the_cookie, proxy._groupName, req_info.request_tag, proxy._props);

			// An empty tag means the client sent none, so one is generated, such as "_$nm$_0" and
			// then "_$nm$_1", and the request counts as first-time.
			if (req_desc.request_tag.length == 0) {
				req_desc.request_tag = nextTag();
				req_info.request_tag = req_desc.request_tag;
				isFirstTime = true;
			}

			ForwardRecordHolder frec_holder = new ForwardRecordHolder();
			org.omg.CORBA.Object poller = null;

			try {
				poller = proxy._agentS.create_poller(
					req_desc, proxy._isIIOP10Object, frec_holder, isFirstTime);
			}
			catch (DuplicatedRequestTag dupTag) {
				if (proxy._orb.debug) {
					System.out.println("Caught exception while creating poller: "
						+ dupTag.toString());
				}
				// A duplicated client tag is reported as BAD_INV_ORDER with minor code 100 and
				// COMPLETED_NO, so no poller is dispatched.
				throw new BAD_INV_ORDER(100, CompletionStatus.COMPLETED_NO);
			}

			// The record is marked invoked and given its operation before dispatch, because the
			// dispatcher may act on it right away.
			frec_holder.value.setInvoked();

			frec_holder.value.setOperation(operation);

			proxy._dispatcher.dispatch(frec_holder.value, request, handler, operation);

			OutputStream reply = null;

			// Three cases follow. Oneway requests never wait. If WaitReply is off or wait_timeout
			// is 0 or less, the call returns at once. Otherwise the thread sleeps up to
			// wait_timeout until a reply arrives or the record is destroyed.
			if (!responseExpected) {
				// oneway
			}
			else if (!proxy._propMap.isWaitReply() || req_info.wait_timeout <= 0) {
				// asynchronous
			}
			else {
				final ForwardRecord value = frec_holder.value;
				long waitTimeout = req_info.wait_timeout;

				value.setWaiterThread(Thread.currentThread());
				final TimedWaiter waiter =
					new TimedWaiter(new WaitCondition() {
						public boolean evaluate() {
							return (value.getReply() != null)
								|| value.isDestroyed();
						}
					});

				waiter.sleep(waitTimeout);

				// Destruction is checked before the reply, so a destroyed record raises
				// OBJECT_NOT_EXIST even if a reply is also present.
				if (value.isDestroyed()) {
					throw new OBJECT_NOT_EXIST("Proxy has been destroyed");
				}

				if (value.getReply() != null) {
					reply = prepareReply(proxy._agentS, value, handler);
				}
			}

			// When no reply is returned, the poller reference, tagged with ComponentImpl(2), is
			// attached to the reply service context so the client can poll later.
			if (isAddingServiceContext(reply, responseExpected)) {
				// mark the poller reference and return it in the reply context
				ComponentImpl component = new ComponentImpl(2);
				ObjRefUtil.addComponent(poller, component);

				NMContextData cctx = new NMContextData();
				cctx.the_poller(poller);
				com.inprise.vbroker.CORBA.portable.OutputStream outctx =
					(com.inprise.vbroker.CORBA.portable.OutputStream)proxy._orb.create_cdr_output_stream();
				// Writes false as the byte-order flag, the counterpart of the boolean read first
				// on the request side.
				outctx.write_boolean(false);
				NMContextDataHelper.write(outctx, cctx);
				ServiceContext scontext = new ServiceContext(1447645967,
					outctx.toByteArray());
				outctx.destroy();

				GiopProtocolAdapter.ResponseHandlerImpl rh =
					(GiopProtocolAdapter.ResponseHandlerImpl)handler;
				rh.addReplyServiceContext(scontext);
			}

			// Without a reply, a oneway request's poller is destroyed here; every remaining path
			// ends in the shared NO_RESPONSE.
			if (reply != null)
				return reply;

			if (!responseExpected)
				proxy._agentS.destroy_poller(frec_holder.value);

			throw noResponseException;
		}

		/**
		 * Adds the poller context only when there is no reply and a response is expected. It is
		 * skipped when a reply recipient exists and the properties say callback-only or
		 * replyDropping is above 0. For example, recipient set and replyDropping 1 gives false.
		 */
		boolean isAddingServiceContext(OutputStream reply,
			boolean responseExpected)
		{
			if (reply != null)
				return false;
			if (!responseExpected)
				return false;
			if ((proxy._reply_recipient != null) &&
				(proxy._propMap.isCallBackOnly() || (proxy._propMap.replyDropping() > 0))
			) {
				return false;
			}
			return true;
		}

		/**
		 * Synchronized because several requests may run _invoke at once. The tag bytes come from
		 * String.getBytes with the platform default charset.
		 */
		byte[] nextTag() {
			synchronized(_ids) {
				return (new StringBuffer()).append("_$nm$_")
					.append(String.valueOf(_nextTag++))
					.toString().getBytes();
			}
		}

		/**
		 * Always attaches a context whose replier_name is empty, then destroys the poller before
		 * producing a result. A ReplyMessage is converted into a servant reply, a RuntimeException
		 * is rethrown as-is, and anything else becomes UNKNOWN.
		 */
		OutputStream prepareReply(RequestAgentImpl agent,
			ForwardRecord record,
			ResponseHandler handler)
		{
			Object reply = record.getReply();

			NMContextData cctx = new NMContextData();
			cctx.replier_name("");
			com.inprise.vbroker.CORBA.portable.OutputStream outctx =
				(com.inprise.vbroker.CORBA.portable.OutputStream)proxy._orb.create_cdr_output_stream();
			outctx.write_boolean(false);
			NMContextDataHelper.write(outctx, cctx);
			ServiceContext scontext = new ServiceContext(1447645967,
				outctx.toByteArray());
			outctx.destroy();
			GiopProtocolAdapter.ResponseHandlerImpl rh =
				(GiopProtocolAdapter.ResponseHandlerImpl)handler;
			rh.addReplyServiceContext(scontext);

			if (reply instanceof ReplyMessage) {
				ReplyMessage replyMessage = (ReplyMessage)reply;
				OutputStream reply_out =
					Forwarder.replyToReply(replyMessage, handler);

				agent.destroy_poller(record);
				return reply_out;
			}
			else if (reply instanceof RuntimeException) {
				RuntimeException ex = (RuntimeException)reply;

				agent.destroy_poller(record);
				throw ex;
			}
			else {
				UNKNOWN unknownException =
					new UNKNOWN();

				agent.destroy_poller(record);
				throw unknownException;
			}
		}
	}
}
