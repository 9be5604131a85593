/*
 * Builds a project whose device 801 sits behind a plug-and-play gateway, then reports a USB port
 * to InterfaceDetector through a handler that answers with the gateway's UID. The test passes once
 * the device, inquired on request, stores a temperature and its interrogator uses that same port.
 * The project is disabled at the end.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import static org.junit.jupiter.api.Assertions.assertSame;
import static ru.p5277.controller.base.local.ProjectPollingTest.TEMPERATURE_CH1;
import static ru.p5277.controller.base.local.ProjectPollingTest.array;
import static ru.p5277.controller.base.local.ProjectPollingTest.await;
import static ru.p5277.controller.base.local.ProjectPollingTest.fill;

import calnera.enums.EInterfaceType;
import calnera.enums.EParamType;
import calnera.interfaces.Interface;
import calnera.listeners.InterfaceDetectHandler;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.GatewayPnPTest;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.USB;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatchTest;
import ru.pp.w5277c.wprot.wObject;

// A service's handler names the plug-and-play gateway on a found port: the device behind that gateway is polled through the port
public class InterfaceDetectorTest
{
	@Test
	void a_port_found_for_a_gateways_uid_polls_the_device_behind_it() throws Exception
	{
		// The gateway-enabled instance loads the scenario test's Library as the device driver, and
		// its inquiry reports a temperature.
		c5277_instance inst = GatewayPnPTest.start(ScenarioDispatchTest.Library.class);
		// Device 801 names gateway 1 and gateway interface 2, and carries a USB interface whose
		// bus address parameter is "1".
		wObject w_device = fill(new wObject(), wDict.ID, 801, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 3, wDict.TYPE_ID, 2, wDict.NAME, "sensor", wDict.ICON, "default",
				wDict.PLACE_ID, 1, wDict.DISABLED, false, wDict.GATEWAY_ID, 1, wDict.IFACE_ID, 2, wDict.IFACE, fill(new wObject(wDict.IFACE), wDict.TYPE_ID,
						EInterfaceType.USB.get_id(), wDict.PARAMS, array(wDict.PARAMS, fill(new wObject(), wDict.TYPE_ID, EParamType.BUS_ADDR.get_id(), wDict.VALUE, "1"))));
		// Device type 1 is marked plug-and-play and is the type of gateway 1, whose UID parameter
		// is "G1"; device type 2 is the sensor's type.
		inst.getConfig().set_project(new Project(inst, fill(new wObject(wDict.PROJECT),
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1, wDict.PNP, true), fill(new wObject(), wDict.ID, 2)),
				wDict.GATEWAY_IFACES, array(wDict.GATEWAY_IFACES, fill(new wObject(), wDict.ID, 2, wDict.NUM, 0)),
				wDict.GATEWAYS, array(wDict.GATEWAYS, fill(new wObject(), wDict.ID, 1, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 5, wDict.TYPE_ID, 1, wDict.PARAMS,
						array(wDict.PARAMS, fill(new wObject(), wDict.ID, 1, wDict.TYPE_ID, EParamType.UID.get_id(), wDict.VALUE, "G1")))),
				wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.NAME, "home", wDict.DEVICES, array(wDict.DEVICES, w_device))))));
		Device device = inst.getConfig().getProject().getDevice(801);

		USB port = new USB(inst);
		HashMap<Integer, String> params = new HashMap<>();
		params.put(EParamType.SERIAL_PORT_NAME.get_id(), "ttyUSB7");
		port.init(params);
		// The handler answers "G1", which is gateway 1's UID. The assertion below expects this
		// answer to bind the port to the device behind that gateway.
		new InterfaceDetector(inst, EInterfaceType.USB).found(new InterfaceDetectHandler()
		{
			public String found(Interface l_iface) { return "G1"; }
			public void lost(Interface l_iface) {}
		}, port);

		device.inquiry_request(false);
		// A stored temperature shows that the inquiry reached the driver after the port was found.
		await(() -> null != device.get_datashot().get_measures().get(TEMPERATURE_CH1));
		assertSame(port, device.get_interrogator().get_iface());
		inst.getConfig().getProject().disable();
	}
}
