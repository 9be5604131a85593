/*
 * Each test builds a fresh c5277_instance of BY_CLIENT type, opens one session on it and installs
 * a project assembled from wObjects. Requests go through request(), which puts that session's id
 * and the given key-value pairs into a packet body and passes it to LocalFunctionManager.exec. The
 * code() and command() helpers reduce the reply to its protocol code. The tests then check both
 * the reply and the state the instance keeps afterwards: each device's commands container, the
 * scenario dispatcher's map (read by reflection), the communicator's orders, the project's
 * wObjects and the watchdog file. The project is disabled after each test.
 */
package ru.p5277.controller.base.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.p5277.controller.base.local.ProjectPollingTest.array;
import static ru.p5277.controller.base.local.ProjectPollingTest.fill;

import calnera.DeviceStorage;
import calnera.enums.ECommandType;
import calnera.enums.EMeasureType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.Loader;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.LocalProjectOrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatcher;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

// A local client's requests to a BY_CLIENT controller whose project has a scenario launcher, a scenario blocker and a lamp
// without a library (its commands stay pending) in location 1 (places 11, 12), and an empty location 2
public class LocalFunctionsTest
{
	static final long LAUNCHER = 851, BLOCKER = 852, LAMP = 853; // ids of no other test: commands are kept per device id

	/**
	 * Created anew in start() for each test; stop() disables its project.
	 */
	private c5277_instance inst;
	/**
	 * Id from the instance's session manager, sent as SESSION_ID in every request body.
	 */
	private long session;

	@BeforeEach
	void start() throws Exception
	{
		inst = new c5277_instance();
		// Serial 1 matches the project controller's SERIAL; load and _save are overridden to do
		// nothing.
		Config config = new Config(inst, 1L, "key")
		{
			public void load() {}
			public void _save(Long l_serial, String l_key, wObject l_wobj) {}
		};
		// The Loader hands out no device storage and no classes. The BY_CLIENT type given here is
		// the same one the project's controller TYPE_ID carries.
		inst.start(0, 0, config, new Loader()
		{
			public DeviceStorage getDeviceStorage(long l_lib_id) { return null; }
			public Class get_class(EContentType l_type, String l_mask) { return null; }
			public void put_class(EContentType l_type, String l_mask, byte[] l_data) {}
		}, EControllerType.BY_CLIENT);
		// The session is opened on the started instance. The project is then set on the same
		// config object passed to start, so inst.getConfig().getProject() returns it in the tests.
		session = inst.get_session_manager().create_session();
		// One device type (id 1); location 1 "home" with places 11 and 12 and all three devices;
		// location 2 "garden" with no places or devices.
		config.set_project(new Project(inst, fill(new wObject(wDict.PROJECT),
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1)),
				wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.NAME, "home",
						wDict.PLACES, array(wDict.PLACES, fill(new wObject(), wDict.ID, 11, wDict.NAME, "hall"), fill(new wObject(), wDict.ID, 12, wDict.NAME, "kitchen")),
						wDict.DEVICES, array(wDict.DEVICES, device(LAUNCHER, 0, 1), device(BLOCKER, 0, 2), device(LAMP, 1, 5))),
						fill(new wObject(), wDict.ID, 2, wDict.NAME, "garden")))));
	}

	@AfterEach
	void stop()
	{
		inst.getConfig().getProject().disable();
	}

	/**
	 * Every device gets type 1, place 11, icon "default", enabled, and the name "d" plus its id,
	 * e.g. "d853" for LAMP.
	 */
	private static wObject device(long l_id, int l_vendor_id, int l_device_id)
	{
		return fill(new wObject(), wDict.ID, l_id, wDict.VENDOR_ID, l_vendor_id, wDict.DEVICE_ID, l_device_id, wDict.TYPE_ID, 1, wDict.NAME, "d" + l_id,
				wDict.ICON, "default", wDict.PLACE_ID, 11, wDict.DISABLED, false);
	}

	/**
	 * The session id is filled first, then the pairs in order (key, value, key, value). The reply
	 * packet is returned as exec gives it, with the string passed as the client's address.
	 */
	private wPacket request(EProtocolCode l_code, Object... l_key_value) throws Exception
	{
		wPacket result = new wPacket(l_code);
		fill(result.get_body(), wDict.SESSION_ID, session);
		fill(result.get_body(), l_key_value);
		return LocalFunctionManager.exec(inst, result, "/127.0.0.1:40000");
	}

	/**
	 * Turns the reply's numeric code back into an EProtocolCode, so OK, ABSENT or NOT_EMPTY can be
	 * compared directly.
	 */
	private EProtocolCode code(EProtocolCode l_code, Object... l_key_value) throws Exception
	{
		return EProtocolCode.fromId(request(l_code, l_key_value).get_code());
	}

	/**
	 * Always targets location 1 with an empty PARAM and puts the channel in NUM; e.g.
	 * command(LAMP, TURN_ON, 1) sends the lamp's TYPE_ID of TURN_ON on channel 1.
	 */
	private EProtocolCode command(long l_device_id, ECommandType l_type, int l_channel) throws Exception
	{
		return code(EProtocolCode.COMMAND, wDict.LOCATION_ID, 1, wDict.TYPE_ID, l_type.get_id(), wDict.DEVICE_ID, l_device_id, wDict.NUM, l_channel, wDict.PARAM, "");
	}

	/**
	 * Linear search by ID; null when no item matches, which callers only pass on for ids they
	 * expect to exist.
	 */
	private static wObject item(wObject l_array, long l_id)
	{
		for(wObject w_item : l_array.getItems())
			if(l_id == w_item.get(wDict.ID).getLong())
				return w_item;
		return null;
	}

	/**
	 * Channel 3 goes on, then SWITCH turns it off; channel 4 starts off, so its single SWITCH
	 * turns it on.
	 */
	@Test
	void blocker_commands_change_its_channels_shown_in_the_selected_locations_data() throws Exception
	{
		assertEquals(EProtocolCode.OK, command(BLOCKER, ECommandType.TURN_ON, 3));
		assertEquals(EProtocolCode.OK, command(BLOCKER, ECommandType.SWITCH, 4));
		assertEquals(EProtocolCode.OK, command(BLOCKER, ECommandType.SWITCH, 3));

		// Selecting location 1 still returns both locations, but only the selected one carries
		// DEVICES.
		wObject w_locations = request(EProtocolCode.LOCATION_SELECT, wDict.ID, 1).get_body().get(wDict.LOCATIONS);
		assertEquals(2, w_locations.getItems().size());
		assertNull(item(w_locations, 2).get(wDict.DEVICES)); // only the selected location has data
		Map<Integer, String> shown = new HashMap<>();
		// Measures are keyed by TYPE_ID and their values are read back as strings.
		for(wObject w_measure : item(item(w_locations, 1).get(wDict.DEVICES), BLOCKER).get(wDict.MEASURES).getItems())
			shown.put(w_measure.get(wDict.TYPE_ID).getInteger(), w_measure.get(wDict.VALUE).getString());
		// The channel sits in the top byte of the measure type: port + (3 << 24) is channel 3's
		// CNTR_PORT.
		int port = EMeasureType.CNTR_PORT.get_id();
		assertEquals("false", shown.get(port + (3 << 24)));
		assertEquals("true", shown.get(port + (4 << 24)));
	}

	@Test
	void cancel_ends_the_channels_pending_commands_and_launcher_execute_goes_to_the_dispatcher() throws Exception
	{
		// The lamp's commands stay pending, so both TURN_ON commands remain in its container.
		assertEquals(EProtocolCode.OK, command(LAMP, ECommandType.TURN_ON, 1));
		assertEquals(EProtocolCode.OK, command(LAMP, ECommandType.TURN_ON, 2));
		// CANCEL adds no entry of its own: the container still holds two commands, and only
		// channel 2's gets the result false.
		assertEquals(EProtocolCode.OK, command(LAMP, ECommandType.CANCEL, 2));
		List<String> results = new LinkedList<>();
		for(Command command : inst.getConfig().getProject().getDevice(LAMP).get_commands_container().get_commands_copy())
			results.add(command.get_channel_num() + ":" + command.get_result());
		assertEquals(List.of("1:null", "2:false"), results);
		// Device 999 is not in the project, so the command is refused with ABSENT.
		assertEquals(EProtocolCode.ABSENT, command(999, ECommandType.TURN_ON, 1));

		// An EXECUTE on the launcher is not stored on the device; it is found in the dispatcher's
		// map, keyed first by device id and then by channel.
		assertEquals(EProtocolCode.OK, command(LAUNCHER, ECommandType.EXECUTE, 5));
		assertTrue(inst.getConfig().getProject().getDevice(LAUNCHER).get_commands_container().get_commands_copy().isEmpty());
		Field field = ScenarioDispatcher.class.getDeclaredField("commands"); // what the dispatcher holds for the launcher
		field.setAccessible(true);
		Command command = ((Map<Long, Map<Integer, Command>>)field.get(inst.get_scenario_dispatcher())).get(LAUNCHER).get(5);
		assertEquals(ECommandType.EXECUTE, command.getType());
		assertEquals(EProtocolCode.OK, command(LAUNCHER, ECommandType.TURN_ON, 6)); // held on the launcher, which a client does not cancel
		assertEquals(EProtocolCode.OK, command(LAUNCHER, ECommandType.CANCEL, 6));
		// Index 0 is channel 6's TURN_ON, since the EXECUTE was never stored on the launcher.
		assertNull(inst.getConfig().getProject().getDevice(LAUNCHER).get_commands_container().get_commands_copy().get(0).get_result());
	}

	@Test
	void rename_and_replace_change_the_device_in_the_project() throws Exception
	{
		// Renaming sets both NAME and COMMENT, which are read back from the project's wObjects
		// rather than from the reply.
		assertEquals(EProtocolCode.OK, code(EProtocolCode.DEVICE_RENAME, wDict.ID, LAMP, wDict.NAME, "lamp", wDict.COMMENT, "by the door"));
		wObject w_lamp = item(item(inst.getConfig().getProject().get_wobjs(false, false).get(wDict.LOCATIONS), 1).get(wDict.DEVICES), LAMP);
		assertEquals("lamp", w_lamp.get(wDict.NAME).getString());
		assertEquals("by the door", w_lamp.get(wDict.COMMENT).getString());

		// Replacing moves LAMP from place 11 to place 12 within location 1; an unknown id gets
		// ABSENT.
		assertEquals(EProtocolCode.OK, code(EProtocolCode.DEVICE_REPLACE, wDict.ID, LAMP, wDict.PLACE_ID, 12));
		w_lamp = item(item(inst.getConfig().getProject().get_wobjs(false, false).get(wDict.LOCATIONS), 1).get(wDict.DEVICES), LAMP);
		assertEquals(12L, w_lamp.get(wDict.PLACE_ID).getLong());
		assertEquals(EProtocolCode.ABSENT, code(EProtocolCode.DEVICE_REPLACE, wDict.ID, 999, wDict.PLACE_ID, 12));
	}

	@Test
	void scenario_groups_are_listed_by_location_read_and_deleted_only_when_empty() throws Exception
	{
		wObject w_scenario = fill(new wObject(), wDict.ID, 1, wDict.DISABLED, false, wDict.NAME, "evening", wDict.COMMENT, "", wDict.PARAMS, array(wDict.PARAMS));
		// Each row is {group id, location id, scenarios}: group 1 in location 1 holds one
		// scenario, group 2 in location 2 holds none.
		for(Object[] group : new Object[][] {{1, 1, array(wDict.SCENARIOS, w_scenario)}, {2, 2, array(wDict.SCENARIOS)}})
			assertEquals(EProtocolCode.OK, code(EProtocolCode.SCENARIO_GROUP_APPLY, wDict.SCENARIO_GROUP, fill(new wObject(wDict.SCENARIO_GROUP),
					wDict.ID, group[0], wDict.LOCATION_ID, group[1], wDict.NAME, "g" + group[0], wDict.DISABLED, false, wDict.SCENARIOS, group[2])));

		// Headers are filtered by location, so location 1 lists only g1.
		List<wObject> headers = request(EProtocolCode.SCENARIO_GROUP_HEADERS, wDict.LOCATION_ID, 1).get_body().get(wDict.SCENARIO_GROUPS).getItems();
		assertEquals(1, headers.size());
		assertEquals("g1", headers.get(0).get(wDict.NAME).getString());
		List<wObject> scenarios = request(EProtocolCode.SCENARIO_GROUP_GET, wDict.GROUP_ID, 1).get_body().get(wDict.SCENARIOS).getItems();
		assertEquals("evening", scenarios.get(0).get(wDict.NAME).getString());

		// Group 1 still holds a scenario, so deleting it is refused; the empty group 2 is deleted,
		// then reads as ABSENT and disappears from location 2's headers.
		assertEquals(EProtocolCode.NOT_EMPTY, code(EProtocolCode.SCENARIO_GROUP_DELETE, wDict.GROUP_ID, 1));
		assertEquals(EProtocolCode.OK, code(EProtocolCode.SCENARIO_GROUP_DELETE, wDict.GROUP_ID, 2));
		assertEquals(EProtocolCode.ABSENT, code(EProtocolCode.SCENARIO_GROUP_GET, wDict.GROUP_ID, 2));
		assertTrue(request(EProtocolCode.SCENARIO_GROUP_HEADERS, wDict.LOCATION_ID, 2).get_body().get(wDict.SCENARIO_GROUPS).getItems().isEmpty());
	}

	@Test
	void local_project_read_order_goes_to_the_server_link_with_the_project() throws Exception
	{
		// The order is queued on the communicator as a LocalProjectOrder whose wObjects carry the
		// whole project, both locations included.
		assertEquals(EProtocolCode.OK, code(EProtocolCode.CNTR_ORDER, wDict.TYPE_ID, EControllerOrderType.LOCAL_PROJECT_READ.get_id()));
		List<Order> orders = inst.getCommunicator().get_orders_copy();
		assertEquals(1, orders.size());
		assertTrue(orders.get(0) instanceof LocalProjectOrder);
		assertEquals(2, orders.get(0).get_wobjs().get(wDict.PROJECT).get(wDict.LOCATIONS).getItems().size());
	}

	@Test
	void watchdog_file_is_1_at_start_then_a_dot_every_5_s_and_V_at_shutdown(@TempDir Path l_dir) throws Exception
	{
		File file = l_dir.resolve("watchdog").toFile();
		// Enabling writes "1" at once, which is read before any tick can overwrite it.
		inst.watchdog_enable(file.getPath());
		assertEquals("1", Files.readString(file.toPath()));
		// The loop polls every 100 ms for up to 8000 ms, long enough for a 5 s tick; it stops
		// early once "." appears.
		long end = System.currentTimeMillis() + 8000;
		while(!".".equals(Files.readString(file.toPath())) && (System.currentTimeMillis() < end))
			Thread.sleep(100);
		assertEquals(".", Files.readString(file.toPath()));
		// After shutdown the file reads "V".
		inst.shutdown();
		assertEquals("V", Files.readString(file.toPath()));
	}
}
