/*
 * Starts BY_CLIENT controllers whose loader gives a gateway library (Library) for gateways and a
 * chosen class for everything else. The first test applies a project whose gateway sits on a
 * TCP_IP interface, waits for it to initialise and checks that services see its instance. The
 * second builds a project directly, initialises the gateway by hand and uses the GatewayHandler
 * the library received. That handler must find a configured device by DEVICE_ID and UID, and must
 * turn the attach of an unknown device into an order for the server.
 */
package ru.p5277.controller.base.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.p5277.controller.base.local.ProjectPollingTest.array;
import static ru.p5277.controller.base.local.ProjectPollingTest.await;
import static ru.p5277.controller.base.local.ProjectPollingTest.fill;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.GatewayHandler;
import calnera.LogHandler;
import calnera.PnPInfo;
import calnera.enums.ECommandType;
import calnera.enums.EInterfaceType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.instances.GatewayInstance;
import calnera.interfaces.Interface;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.Loader;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.orders.ServiceExecOrder;
import ru.pp.w5277c.wprot.wObject;

// Gateways: one starts with its project; plug-and-play: a device's UID param puts it in the project's map, where its
// gateway's library finds it through the controller's handler; a device with an unknown UID is reported to the server
public class GatewayPnPTest
{
	/**
	 * Gateway library whose touch answers true; get_init_data and get_next_iface give null, and
	 * info, exec and inquire answer UNSUPPORTED.
	 */
	public static class Library extends GatewayInstance
	{
		public Library(LogHandler l_log, long l_time_delta)
		{
			super(l_log, l_time_delta);
		}

		public byte[] get_init_data() { return null; }
		public boolean touch() { return true; }
		public Interface get_next_iface(Integer l_first_id, EInterfaceType l_type, Integer l_second_id, HashMap<Integer, String> l_params) { return null; }
		public void receiver_init() {}
		public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) { return EProcResult.UNSUPPORTED; }
		public EProcResult exec(ECommandType l_type, int l_channel, byte[] l_param) { return EProcResult.UNSUPPORTED; }
		public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) { return EProcResult.UNSUPPORTED; }
	}

	// A controller whose loader has this gateway library and l_device_library
	public static c5277_instance start(Class l_device_library) throws Exception
	{
		// l_device_library may be null; it is returned for every content type except
		// GATEWAY_LIBRARY.
		c5277_instance result = new c5277_instance();
		result.start(0, 0, new Config(result, 1L, "key")
		{
			public void load() {}
			public void _save(Long l_serial, String l_key, wObject l_wobj) {}
		}, new Loader()
		{
			public DeviceStorage getDeviceStorage(long l_lib_id) { return null; }
			public Class get_class(EContentType l_type, String l_mask) { return (EContentType.GATEWAY_LIBRARY == l_type) ? Library.class : l_device_library; }
			public void put_class(EContentType l_type, String l_mask, byte[] l_data) {}
		}, EControllerType.BY_CLIENT);
		return result;
	}

	@Test
	void a_gateway_without_devices_starts_with_its_project_and_services_see_it() throws Exception
	{
		c5277_instance inst = start(null);
		wObject w_iface = fill(new wObject(wDict.IFACE), wDict.TYPE_ID, EInterfaceType.TCP_IP.get_id(), wDict.NUM, 0, wDict.PARAMS, array(wDict.PARAMS,
				fill(new wObject(), wDict.TYPE_ID, EParamType.IP_ADDR.get_id(), wDict.VALUE, "127.0.0.1"),
				fill(new wObject(), wDict.TYPE_ID, EParamType.NET_PORT.get_id(), wDict.VALUE, "1")));
		// Going through set_project lets the config start the project's gateways. The second test
		// instead builds a Project and calls init itself.
		inst.getConfig().set_project(new Project(inst, fill(new wObject(wDict.PROJECT),
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1)),
				wDict.CNTR_IFACES, array(wDict.CNTR_IFACES, fill(new wObject(), wDict.ID, 1, wDict.TYPE_ID, EInterfaceType.TCP_IP.get_id(), wDict.NUM, 0)),
				wDict.GATEWAYS, array(wDict.GATEWAYS, fill(new wObject(), wDict.ID, 1, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 5, wDict.TYPE_ID, 1, wDict.IFACE_ID, 1, wDict.IFACE, w_iface)))));
		Gateway gateway = inst.getConfig().getProject().get_gateway(1L);
		await(gateway::is_initialized);
		// get_gateways(null) must list exactly the one started gateway instance.
		assertEquals(List.of(gateway.get_instance()), ServiceExecOrder.get_sh(inst).get_gateways(null));
		inst.getConfig().getProject().disable();
	}

	@Test
	void the_gateway_finds_a_device_by_its_uid_and_reports_an_unknown_one() throws Exception
	{
		c5277_instance inst = start(null);
		// Device 801 belongs to gateway 1, has no interface of its own, and carries a UID
		// parameter "D1".
		wObject w_device = fill(new wObject(), wDict.ID, 801, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 3, wDict.TYPE_ID, 1, wDict.NAME, "sensor", wDict.ICON, "default",
				wDict.PLACE_ID, 1, wDict.DISABLED, false, wDict.GATEWAY_ID, 1, wDict.PARAMS, array(wDict.PARAMS,
						fill(new wObject(), wDict.ID, 1, wDict.TYPE_ID, EParamType.UID.get_id(), wDict.VALUE, "D1")));
		Project project = new Project(inst, fill(new wObject(wDict.PROJECT),
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1)),
				wDict.GATEWAYS, array(wDict.GATEWAYS, fill(new wObject(), wDict.ID, 1, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 5, wDict.TYPE_ID, 1)),
				wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.NAME, "home", wDict.DEVICES, array(wDict.DEVICES, w_device)))));
		Gateway gateway = project.get_gateway(1L);
		// The gateway is initialised directly with a new Interrogator; the project is never set on
		// the config.
		assertEquals(EProcResult.OK, gateway.init(new Interrogator(inst, "port", null)));
		GatewayHandler handler = gateway.get_instance().get_handler(); // as the library got it

		// DEVICE_ID 3 as text and UID "D1" match device 801, so the handler knows it.
		assertTrue(handler.is_exist("3", 0, "D1"));
		handler.attach(new PnPInfo("", 1, 3, "D1", "sensor", false, "", "", 0, null, null));
		// Attaching a device the project already has queues no order for the server.
		assertTrue(inst.getCommunicator().get_orders_copy().isEmpty());

		PnPInfo unknown = new PnPInfo("", 1, 3, "D9", "new", false, "", "", 0, null, null);
		assertFalse(handler.is_exist("9", 0, "D9"));
		handler.attach(unknown);
		// Attaching the unknown "D9" must queue exactly one order.
		List<Order> orders = inst.getCommunicator().get_orders_copy();
		assertEquals(1, orders.size());
		// The unknown device's PnPInfo travels as its base64 text, in the VALUE of the order's
		// first ITEMS entry.
		assertEquals(unknown.to_base64(), orders.get(0).get_wobjs().get(wDict.ITEMS).getItems().get(0).get(wDict.VALUE).getString());
	}
}
