/*
 * Hooks the request agent into ORB start-up. pre_init first registers a factory that turns tagged
 * components with id 1447645956 into ComponentImpl values. It then allocates a PortableInterceptor
 * slot and installs a RequestAgentCRI client interceptor bound to that slot. post_init does
 * nothing.
 */
package com.borland.vbroker.MessageBroker;

import com.inprise.vbroker.IOP.ComponentValue;
import com.inprise.vbroker.IOP.ComponentValueFactory;
import com.inprise.vbroker.IOP.TaggedComponent;
import com.inprise.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.inprise.vbroker.orb.ORB;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class RequestAgentORBInit
extends LocalObject
implements ORBInitializer {

	public void pre_init(ORBInitInfo info) {
		// The cast to ORBInitInfoExt gives access to the VisiBroker ORB, which holds the entity
		// registry.
		register_component((ORB)((ORBInitInfoExt)info).orb());
		int slot_id = info.allocate_slot_id();
		final RequestAgentCRI ric= new RequestAgentCRI(slot_id);

		try {
			info.add_client_request_interceptor(ric);
		}
		catch (Exception ex) {
			// A failure to add the interceptor is only printed, and ORB start-up goes on without
			// it.
			ex.printStackTrace();
		}
	}

	public void post_init(ORBInitInfo info) {}

	private void register_component(ORB orb) {
		// register component factory.
		orb.getEntityRegistry().registerComponentFactory(
			1447645956,

			new ComponentValueFactory() {
				public ComponentValue create(TaggedComponent component) {
					return new ComponentImpl(component);
				}
			}
		);
	}

}
