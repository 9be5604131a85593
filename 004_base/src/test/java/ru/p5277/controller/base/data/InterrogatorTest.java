/*
 * Builds a BY_CLIENT controller with a one-device project whose library records each call it gets
 * in the static calls list. interrogate queues one order and two commands on the device, requests
 * one inquiry and waits for it to finish; the tests then check the call order and the results. The
 * static faulty flag makes the order, the channel-1 command and the inquiry throw, so the second
 * test checks that later steps and the disconnect still happen. device must run before
 * interrogate, since it starts the instance, initialises the library and clears calls.
 */
package ru.p5277.controller.base.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.p5277.controller.base.local.ProjectPollingTest.TEMPERATURE_CH1;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;
import calnera.enums.ENetworkStatus;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.instances.DeviceInstance;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.Loader;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// The interrogator's work on a device: its orders, then its commands, then the inquiry; a fault in one step leaves the others to run
public class InterrogatorTest
{
	/**
	 * Static, because the controller creates Library from its class. device clears the list after
	 * initialisation, so calls made while the library starts up are not counted.
	 */
	static final List<String> calls = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Volatile, because the test thread sets it and the interrogator's thread reads it.
	 */
	static volatile boolean faulty = false;

	// Device library that records what the controller asks of it
	public static class Library extends DeviceInstance
	{
		public Library(LogHandler l_log, DeviceStorage l_storage, long l_time_delta)
		{
			super(l_log, l_storage, l_time_delta);
		}

		public EProcResult connect(HashMap<Integer, String> l_params)
		{
			calls.add("connect");
			return EProcResult.OK;
		}

		public EProcResult disconnect()
		{
			calls.add("disconnect");
			return EProcResult.OK;
		}

		public EProcResult exec(ECommandType l_type, int l_channel, byte[] l_param)
		{
			calls.add("exec " + l_type + " " + l_channel);
			// Only channel 1 throws, so TURN_ON fails while TURN_OFF on channel 2 still succeeds.
			if(faulty && (1 == l_channel))
				throw new RuntimeException("exec fault");
			return EProcResult.OK;
		}

		public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
		{
			calls.add("inquire");
			// NoSuchMethodError is an Error, not an Exception, so the test expects the
			// interrogator to cope with an Error too: FAULT status, with disconnect still called.
			if(faulty)
				throw new NoSuchMethodError("inquire fault"); // as from a library built against another API
			l_measures.put(TEMPERATURE_CH1, 21.5);
			return EProcResult.OK;
		}

		public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing)
		{
			return EProcResult.UNSUPPORTED;
		}
	}

	private c5277_instance inst = null;
	private Project project = null;

	@AfterEach
	void stop()
	{
		// Disabling the controller stops the device's threads. project is still null if device
		// failed before building it.
		if(null != project)
			project.get_controller().disable();
	}

	// A BY_CLIENT project with one device (no interface) whose library is Library
	private Device device(long l_id) throws Exception
	{
		inst = new c5277_instance();
		Config config = new Config(inst, 1L, "key")
		{
			public void load() {}
			public void _save(Long l_serial, String l_key, wObject l_wobj) {}
		};
		Loader loader = new Loader()
		{
			public DeviceStorage getDeviceStorage(long l_lib_id) { return null; }
			public Class get_class(EContentType l_type, String l_mask) { return Library.class; }
			public void put_class(EContentType l_type, String l_mask, byte[] l_data) {}
		};
		inst.start(0, 0, config, loader, EControllerType.BY_CLIENT);

		wObject w_device = new wObject();
		w_device.add(new wNumber(wDict.ID, l_id));
		w_device.add(new wNumber(wDict.VENDOR_ID, 1));
		w_device.add(new wNumber(wDict.DEVICE_ID, 2));
		w_device.add(new wNumber(wDict.TYPE_ID, 1));
		w_device.add(new wString(wDict.NAME, "relay"));
		w_device.add(new wString(wDict.ICON, "default"));
		w_device.add(new wNumber(wDict.PLACE_ID, 1));
		w_device.add(new wNumber(wDict.DISABLED, false));
		wArray w_devices = new wArray(wDict.DEVICES);
		w_devices.add(w_device);
		wObject w_location = new wObject();
		w_location.add(new wNumber(wDict.ID, 1));
		w_location.add(new wString(wDict.NAME, "home"));
		w_location.add(w_devices);
		wArray w_locations = new wArray(wDict.LOCATIONS);
		w_locations.add(w_location);
		wObject w_controller = new wObject(wDict.CONTROLLER);
		w_controller.add(new wNumber(wDict.SERIAL, 1));
		w_controller.add(new wNumber(wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()));
		wObject w_project = new wObject(wDict.PROJECT);
		w_project.add(w_controller);
		w_project.add(w_locations);
		// The device has no IFACE, so the library's connect and disconnect are the only link steps
		// recorded.
		project = new Project(inst, w_project);

		Device device = project.getDevice(l_id);
		device.inquiry_start(); // loads and inits the library
		assertTrue(device.is_initialized());
		calls.clear();
		return device;
	}

	// Queues an order and two commands, requests an inquiry and waits for its datashot
	private Command[] interrogate(Device l_device) throws Exception
	{
		// run ignores its device argument and only records "order", throwing when faulty is set.
		l_device.add_order(new EPROrder(inst, null, EControllerOrderType.INFO, new wObject())
		{
			public void run(Device l_order_device)
			{
				calls.add("order");
				if(faulty)
					throw new RuntimeException("order fault");
			}
		});
		// The channels matter: 1 is the one faulty breaks, and 2 stays healthy.
		Command[] commands = {
			new Command(inst, ECommandSource.CLIENT, ECommandType.TURN_ON, l_device.getId(), 1, null, 0),
			new Command(inst, ECommandSource.CLIENT, ECommandType.TURN_OFF, l_device.getId(), 2, null, 0)
		};
		l_device.add_command(commands[0]);
		l_device.add_command(commands[1]);

		// Polls isInquiring every 20 ms for up to 5 s; the assertion below fails if the inquiry is
		// still running after that.
		l_device.inquiry_request(false);
		long end = System.currentTimeMillis() + 5000;
		while(l_device.isInquiring() && (System.currentTimeMillis() < end))
			Thread.sleep(20);
		assertFalse(l_device.isInquiring());
		return commands;
	}

	@Test
	void orders_then_commands_then_inquiry() throws Exception
	{
		faulty = false;
		Device device = device(501);
		Command[] commands = interrogate(device);

		// One connect and one disconnect around the whole round, with the order first, then the
		// commands in queue order, then the inquiry.
		assertEquals(List.of("connect", "order", "exec TURN_ON 1", "exec TURN_OFF 2", "inquire", "disconnect"), calls);
		assertEquals(Boolean.TRUE, commands[0].get_result());
		assertEquals(Boolean.TRUE, commands[1].get_result());
		assertEquals(ENetworkStatus.OK, device.get_datashot().get_network_status());
		assertEquals(21.5, device.get_datashot().get_measures().get(TEMPERATURE_CH1));
	}

	@Test
	void a_fault_in_one_step_leaves_the_next_ones_to_run() throws Exception
	{
		faulty = true;
		Device device = device(502);
		Command[] commands = interrogate(device);

		assertEquals(List.of("connect", "order", "exec TURN_ON 1", "exec TURN_OFF 2", "inquire", "disconnect"), calls);
		// Only the command whose exec threw is marked FALSE.
		assertEquals(Boolean.FALSE, commands[0].get_result());
		assertEquals(Boolean.TRUE, commands[1].get_result());
		// The NoSuchMethodError from inquire leaves the datashot's network status at FAULT.
		assertEquals(ENetworkStatus.FAULT, device.get_datashot().get_network_status());
	}
}
