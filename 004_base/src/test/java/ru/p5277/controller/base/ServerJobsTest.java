/*
 * Runs a controller instance against a WServer on a free loopback port and checks what the
 * controller asks of that server and what it reports to it. Server Informs are not sent over the
 * network: they are handed straight to FunctionManager. The serve handler records every request in
 * requests and answers from server_project, server_scb and content, so a test sets those fields
 * before it triggers the exchange. Config and Loader are anonymous subclasses: settings come from
 * start's arguments, saves go to saved and downloaded classes go to stored. Because the controller
 * works on its own threads, the assertions mostly wait with await and then search the recorded
 * CNTR_INFORM packets for reported orders.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.p5277.controller.base.local.ProjectPollingTest.TEMPERATURE_CH1;
import static ru.p5277.controller.base.local.ProjectPollingTest.array;
import static ru.p5277.controller.base.local.ProjectPollingTest.await;
import static ru.p5277.controller.base.local.ProjectPollingTest.fill;

import c5277_configuration.ConfigurationRecord;

import calnera.DeviceHandler;
import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.Packet;
import calnera.ServiceHandler;
import calnera.enums.ECommandType;
import calnera.enums.EInterfaceType;
import calnera.enums.ELang;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.instances.DeviceEvInstance;
import calnera.instances.Instance;
import calnera.instances.ServiceExecInstance;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

// The controller's link to a cloud server on loopback: the server's Inform (timestamps, licence, type, orders) and what comes back
public class ServerJobsTest
{
	/**
	 * Static, because the controller creates Library from its class and the test never holds the
	 * instance. Each exec call adds "TYPE channel", for example "TURN_ON 3". The list is shared by
	 * all tests in the class, and only the launcher test clears it before counting.
	 */
	static final List<String> execs = Collections.synchronizedList(new LinkedList<String>());

	// Device library: on the server bridge its inquiry is a packet to the server, a packet from the server is its temperature
	public static class Library extends DeviceEvInstance
	{
		public Library(LogHandler l_log, DeviceStorage l_storage, long l_time_delta)
		{
			super(l_log, l_storage, l_time_delta);
		}

		public void receiver_init(DeviceHandler l_handler) {}

		public EProcResult event(Packet l_packet, HashMap<Integer, Object> l_measures)
		{
			// The packet's bytes from its offset for its length are read as UTF-8 text and parsed
			// as a double, so the SERVER_BRIDGE order's "23.5" becomes 23.5 under TEMPERATURE_CH1.
			// A non-numeric payload would throw NumberFormatException out of event.
			l_measures.put(TEMPERATURE_CH1, Double.valueOf(new String(l_packet.get_data(), l_packet.get_offset(), l_packet.get_length(), StandardCharsets.UTF_8)));
			return EProcResult.OK;
		}

		public EProcResult exec(ECommandType l_type, int l_channel, byte[] l_param)
		{
			execs.add(l_type + " " + l_channel);
			return EProcResult.OK;
		}

		public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
		{
			// The null check covers devices built without an interface, such as 802, so only the
			// bridged device 801 sends "ping". The reply is not examined; the test only looks for
			// the ping among the reported SERVER_BRIDGE orders.
			if(null != iface)
				iface.communicate(new Packet("ping".getBytes(StandardCharsets.UTF_8)), 0, 1000, false);
			return EProcResult.OK;
		}

		public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing)
		{
			// Only the UID "U802" is checked, by the INFO order test; the other values are not
			// asserted anywhere.
			l_info.set("U802", "2", 1, 2, "pcb", "fw", "bldr", "lib", 0L, false, false);
			return EProcResult.OK;
		}
	}

	/**
	 * Service library the loader returns for every content type other than DEVICE_LIBRARY. Only
	 * the action-based exec does work: "run" gives OK, "throw" raises IllegalStateException, and
	 * any other action gives REJECTED.
	 */
	public static class ServiceLibrary extends ServiceExecInstance
	{
		public ServiceLibrary(LogHandler l_log, long l_time_delta)
		{
			super(l_log, l_time_delta);
		}

		public EProcResult init(HashMap<Integer, String> l_params, ServiceHandler l_handler) { return EProcResult.OK; }
		public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) { return EProcResult.UNSUPPORTED; }
		public EProcResult exec(ECommandType l_type, int l_channel, byte[] l_param) { return EProcResult.UNSUPPORTED; }
		public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) { return EProcResult.UNSUPPORTED; }

		public EProcResult exec(String l_action, HashMap<Integer, ConfigurationRecord> l_records, Integer l_id, ELang l_lang, Instance.ProgressHandler l_ph)
		{
			if("throw".equals(l_action))
				throw new IllegalStateException("service fault");
			return "run".equals(l_action) ? EProcResult.OK : EProcResult.REJECTED;
		}
	}

	/**
	 * Every packet the controller sent to the test server, in arrival order. The list is
	 * synchronized because the server thread appends to it while the test thread reads it, and
	 * readers iterate over a LinkedList copy.
	 */
	private final List<wPacket> requests = Collections.synchronizedList(new LinkedList<wPacket>());
	/**
	 * Each settings object passed to Config._save, in order; saved_project reads the last one.
	 */
	private final List<wObject> saved = Collections.synchronizedList(new LinkedList<wObject>());
	/**
	 * Bytes the loader was asked to keep, one entry per content type; a later put replaces the
	 * earlier one.
	 */
	private final Map<EContentType, byte[]> stored = new ConcurrentHashMap<>();
	/**
	 * Volatile, because the test thread sets these two fields while the server thread reads them
	 * in serve.
	 */
	private volatile wObject server_project = null;
	private volatile wObject server_scb = null;
	/**
	 * Served by DOWNLOAD. The array stays all zero except in the update test, which fills it with
	 * seeded random bytes.
	 */
	private final byte[] content = new byte[40000];
	private WServer server = null;
	private c5277_instance inst = null;

	@AfterEach
	void stop()
	{
		inst.shutdown();
		server.shutdown();
	}

	// The server: OK to each request, with its project, scenarios block or a chunk of the content asked for
	private wPacket serve(wPacket l_packet)
	{
		requests.add(l_packet);
		// Each request gets OK whatever its code, and codes other than the three below get an
		// empty body.
		wPacket answer = new wPacket(EProtocolCode.OK);
		wObject body = l_packet.get_body();
		switch(EProtocolCode.fromId(l_packet.get_code()))
		{
			case PROJECT_GET: answer.get_body().add(server_project); break;
			case SCB_GET: answer.get_body().add(server_scb); break;
			case DOWNLOAD:
				// The reply data is content from offset up to offset plus LENGTH; copyOfRange pads
				// with zeros if that end passes 40000. For example, offset 32768 with length 7232
				// returns the last 7232 bytes.
				int offset = body.get(wDict.OFFSET).getInteger();
				answer.get_body().add(new wBytes(wDict.DATA, Arrays.copyOfRange(content, offset, offset + body.get(wDict.LENGTH).getInteger())));
				break;
			default: break;
		}
		return answer;
	}

	// Starts the controller on the settings l_settings (PROJECT, SCB), its link to the test's server
	private void start(EControllerType l_allowed_type, wObject... l_settings) throws Exception
	{
		int port;
		// Binding port 0 makes the OS pick a free port; the socket is closed again before WServer
		// binds that same number.
		try(ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		// Every packet the link receives goes to serve, whose answer is sent back; the log handler
		// discards all output.
		server = new WServer(new TCPWLink(port, 30000, new ru.pp.w5277c.wprot.LogHandler()
		{
			public void info(Object o) {}
			public void error(Object o) {}
			public void panic(Object o) {}
		}), (l_recv, l_packet, l_remote) -> serve(l_packet), 1, 2, 30000);
		inst = new c5277_instance();
		// load merges the wObjects given to start into one settings object and parses it; _save
		// appends to saved instead of storing anything.
		Config config = new Config(inst, 1L, "key")
		{
			public void load() throws Exception
			{
				wObject settings = new wObject();
				for(wObject w_item : l_settings)
					settings.add(w_item);
				parse(settings);
			}
			public void _save(Long l_serial, String l_key, wObject l_wobj) { saved.add(l_wobj); }
		};
		Loader loader = new Loader()
		{
			public DeviceStorage getDeviceStorage(long l_lib_id) { return null; }
			// The mask is ignored: DEVICE_LIBRARY gives Library, and every other type, services
			// included, gives ServiceLibrary.
			public Class get_class(EContentType l_type, String l_mask) { return (EContentType.DEVICE_LIBRARY == l_type) ? Library.class : ServiceLibrary.class; }
			public void put_class(EContentType l_type, String l_mask, byte[] l_data) { stored.put(l_type, l_data); }
		};
		// l_allowed_type is passed through unchanged; the update test passes null.
		inst.start(0, port, config, loader, l_allowed_type);
	}

	// Device 801 on the controller's SERVER_BRIDGE interface, device 802 without an interface, the scenario launcher 11
	private static wObject project(EControllerType l_type, long l_timestamp, String l_location_name)
	{
		// IFACE_ID 1 ties device 801 to the controller interface with ID 1 in CNTR_IFACES; both
		// are SERVER_BRIDGE number 0.
		wObject w_bridged = fill(new wObject(), wDict.ID, 801, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 2, wDict.TYPE_ID, 1, wDict.NAME, "bridged", wDict.ICON, "default",
				wDict.PLACE_ID, 1, wDict.DISABLED, false, wDict.IFACE_ID, 1, wDict.IFACE, fill(new wObject(wDict.IFACE), wDict.TYPE_ID, EInterfaceType.SERVER_BRIDGE.get_id(), wDict.NUM, 0));
		wObject w_plain = fill(new wObject(), wDict.ID, 802, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 2, wDict.TYPE_ID, 1, wDict.NAME, "plain", wDict.ICON, "default",
				wDict.PLACE_ID, 1, wDict.DISABLED, false);
		// Device 11 is the one named by scenario 5's EVENT_REASON parameter "11"; unlike 801 and
		// 802, it has VENDOR_ID 0 and DEVICE_ID 1.
		wObject w_launcher = fill(new wObject(), wDict.ID, 11, wDict.VENDOR_ID, 0, wDict.DEVICE_ID, 1, wDict.TYPE_ID, 1, wDict.NAME, "launcher", wDict.ICON, "default",
				wDict.PLACE_ID, 1, wDict.DISABLED, false);
		// The location's name is how the tests tell which project is in force ("local", "server",
		// "newer"). TIMESTAMP is what an Inform's PROJECT_TIMESTAMP is compared with, and the
		// controller serial 1 matches the Config serial 1L.
		return fill(new wObject(wDict.PROJECT), wDict.TIMESTAMP, l_timestamp,
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, l_type.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1)),
				wDict.CNTR_IFACES, array(wDict.CNTR_IFACES, fill(new wObject(), wDict.ID, 1, wDict.TYPE_ID, EInterfaceType.SERVER_BRIDGE.get_id(), wDict.NUM, 0)),
				wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.NAME, l_location_name, wDict.DEVICES, array(wDict.DEVICES, w_bridged, w_plain, w_launcher))));
	}

	// Group 1 with scenario 5: TURN_ON of device 802's channel 3, on an EXECUTE to the scenario launcher 11
	private static wObject scb(long l_timestamp)
	{
		// Parameter 51 reads as device 802, channel 3, command TURN_ON id, which is why each run
		// adds "TURN_ON 3" to execs.
		wObject w_scenario = fill(new wObject(), wDict.ID, 5, wDict.DISABLED, false, wDict.NAME, "on", wDict.COMMENT, "", wDict.PARAMS, array(wDict.PARAMS,
				fill(new wObject(), wDict.ID, 51, wDict.TYPE_ID, EScenarioType.DEVICES_CONTROL.get_id(), wDict.VALUE, "802,3->" + ECommandType.TURN_ON.get_id()),
				fill(new wObject(), wDict.ID, 52, wDict.TYPE_ID, EScenarioType.EVENT_REASON.get_id(), wDict.VALUE, "11")));
		return fill(new wObject(wDict.SCB), wDict.TIMESTAMP, l_timestamp, wDict.SCENARIO_GROUPS, array(wDict.SCENARIO_GROUPS,
				fill(new wObject(), wDict.ID, 1, wDict.LOCATION_ID, 1, wDict.NAME, "group", wDict.DISABLED, false, wDict.SCENARIOS, array(wDict.SCENARIOS, w_scenario))));
	}

	// The server's Inform as the controller's link hands it over
	private void inform(Object... l_key_value) throws Exception
	{
		// The INFORM packet goes directly to FunctionManager.exec and its reply must be OK.
		// Whatever the controller does in response, such as GET requests or CNTR_INFORM reports,
		// travels over the real link to serve.
		wPacket request = new wPacket(EProtocolCode.INFORM);
		fill(request.get_body(), l_key_value);
		assertEquals(EProtocolCode.OK, EProtocolCode.fromId(FunctionManager.exec(inst, request).get_code()));
	}

	private static wObject order(EControllerOrderType l_type, Object... l_key_value)
	{
		// TYPE_ID is added first, then any extra key and value pairs.
		return fill(fill(new wObject(), wDict.TYPE_ID, l_type.get_id()), l_key_value);
	}

	private boolean requested(EProtocolCode l_code)
	{
		// Streams over a copy, because the server thread keeps appending to requests.
		return new LinkedList<>(requests).stream().anyMatch(l_packet -> l_code == EProtocolCode.fromId(l_packet.get_code()));
	}

	// The orders of type l_type the controller has reported in its informs
	private List<wObject> reported(EControllerOrderType l_type)
	{
		// Looks only at CNTR_INFORM packets whose DATA holds ORDERS, and matches orders on
		// TYPE_ID. The same order reported in several informs appears several times in the result.
		List<wObject> result = new LinkedList<>();
		for(wPacket packet : new LinkedList<>(requests))
		{
			wObject w_data = packet.get_body().get(wDict.DATA);
			if((EProtocolCode.CNTR_INFORM == EProtocolCode.fromId(packet.get_code())) && (null != w_data) && (null != w_data.get(wDict.ORDERS)))
				for(wObject w_order : w_data.get(wDict.ORDERS).getItems())
					if(l_type.get_id() == w_order.get(wDict.TYPE_ID).getInteger())
						result.add(w_order);
		}
		return result;
	}

	private boolean reported_ok(EControllerOrderType l_type)
	{
		// True once any report of that type carries the OK result id, even if earlier reports of
		// it carried FAULT.
		return reported(l_type).stream().anyMatch(l_order -> EProcResult.OK.get_id() == l_order.get(wDict.RESULT).getInteger());
	}

	// The project of the settings saved last
	private wObject saved_project()
	{
		// Throws if nothing has been saved yet. After the controller is released, the last saved
		// settings hold no PROJECT, and get returns null, which the first test asserts.
		return saved.get(saved.size() - 1).get(wDict.PROJECT);
	}

	@Test
	void servers_project_and_scenarios_replace_the_local_ones_unless_modified_locally() throws Exception
	{
		// An arbitrary four-byte licence that must come back unchanged, both from the live project
		// and from the saved settings.
		byte[] license = {5, 2, 7, 7};
		// Starts with a local project whose timestamp, -1000, is older than the server's 2000.
		// Even so, the first Inform must not fetch the project; only the scenarios block is
		// fetched.
		start(EControllerType.CLOUD, project(EControllerType.CLOUD, -1000L, "local"));
		server_project = project(EControllerType.CLOUD, 2000L, "server");
		server_scb = scb(3000L);

		inform(wDict.PROJECT_TIMESTAMP, 2000L, wDict.SCENARIOS_TIMESTAMP, 3000L, wDict.LICENSE, new wBytes(wDict.LICENSE, license));
		// Checked without waiting: the licence is expected to be applied before
		// FunctionManager.exec returns.
		assertArrayEquals(license, inst.getConfig().getProject().get_controller().get_license());
		// Waits, because the SCB_GET exchange and the swap of the scenarios block happen
		// asynchronously.
		await(() -> 3000L == inst.getConfig().get_scenarios_block().get_timestamp());
		assertEquals(1, inst.getConfig().get_scenarios_block().get_scenario_groups().get(1L).get_scenarios().size());
		assertFalse(requested(EProtocolCode.PROJECT_GET)); // decided before the scenarios block in the same round

		// READ has to report the local project, and RESET drops the local changes. The server's
		// project with timestamp 2000 is then fetched and saved.
		inform(wDict.ORDERS, array(wDict.ORDERS, order(EControllerOrderType.LOCAL_PROJECT_READ), order(EControllerOrderType.LOCAL_PROJECT_RESET)));
		await(() -> 2000L == saved_project().get(wDict.TIMESTAMP).getLong());
		assertTrue(reported(EControllerOrderType.LOCAL_PROJECT_READ).stream().anyMatch(l_order -> null != l_order.get(wDict.PROJECT)));
		Project project = inst.getConfig().getProject();
		assertEquals("server", project.get_locations().get(1L).get_name());
		assertArrayEquals(license, project.get_controller().get_license());
		// The licence survives the change of project, both in memory and in the saved settings.
		assertArrayEquals(license, saved_project().get(wDict.CONTROLLER).get(wDict.LICENSE).getBytes());

		server_project = project(EControllerType.CLOUD, 4000L, "newer");
		// After the reset, a newer server timestamp alone, 4000 against 2000, is enough for the
		// controller to fetch and apply the project.
		inform(wDict.PROJECT_TIMESTAMP, 4000L);
		await(() -> 4000L == inst.getConfig().getProject().get_timestamp());

		// An Inform with the RELEASED controller type drops the project at once, both in memory
		// and in the last saved settings.
		inform(wDict.TYPE_ID, EControllerType.RELEASED.get_id());
		assertNull(inst.getConfig().getProject());
		assertNull(saved_project());
	}

	@Test
	void version_update_is_downloaded_in_chunks_stored_through_the_loader_and_exits_2() throws Exception
	{
		// A fixed seed makes the 40000 bytes the same on every run.
		new Random(5277).nextBytes(content);
		start(null, project(EControllerType.PC, 1000L, "home"));
		// VERSION_UPDATE with LENGTH 40000 makes the controller download content through DOWNLOAD
		// requests.
		inform(wDict.ORDERS, array(wDict.ORDERS, order(EControllerOrderType.VERSION_UPDATE, wDict.ID, 7, wDict.LENGTH, content.length)));
		// Exit status 2 is expected once the update has been stored.
		await(() -> Integer.valueOf(2).equals(inst.get_exit_status()));
		assertArrayEquals(content, stored.get(EContentType.LAST_VERSION));
		List<Integer> offsets = new LinkedList<>();
		for(wPacket packet : new LinkedList<>(requests))
			if(EProtocolCode.DOWNLOAD == EProtocolCode.fromId(packet.get_code()))
				offsets.add(packet.get_body().get(wDict.OFFSET).getInteger());
		// Two requests, at offsets 0 and 32768. Since the stored bytes equal content, the first
		// chunk is 32768 bytes and the second 40000 - 32768 = 7232.
		assertEquals(List.of(0, 32768), offsets);
	}

	@Test
	void orders_run_on_the_device_the_service_and_the_scenario_and_their_results_reach_the_server() throws Exception
	{
		start(EControllerType.CLOUD, project(EControllerType.CLOUD, 1000L, "home"), scb(3000L));
		// INFO goes to device 802's Library.info, and SERVICE_EXEC with action "run" goes to
		// ServiceLibrary. Scenario 5 runs TURN_ON on channel 3 of device 802, which is seen
		// through execs rather than through a report.
		inform(wDict.ORDERS, array(wDict.ORDERS, order(EControllerOrderType.INFO, wDict.DEVICE_ID, 802),
				order(EControllerOrderType.SERVICE_EXEC, wDict.SERVICE_TYPE_ID, 0x10005, wDict.ACTION, "run"),
				order(EControllerOrderType.EXTERNAL_SCENARIO_EXEC, wDict.SCENARIO_ID, 5)));
		await(() -> reported_ok(EControllerOrderType.INFO) && reported_ok(EControllerOrderType.SERVICE_EXEC) && execs.contains("TURN_ON 3"));
		assertTrue(reported(EControllerOrderType.INFO).stream()
				.anyMatch(l_order -> (null != l_order.get(wDict.INFO)) && "U802".equals(l_order.get(wDict.INFO).get(wDict.UID).getString())));
	}

	@Test
	void a_service_order_whose_library_throws_reports_a_fault_and_the_next_one_runs() throws Exception
	{
		start(EControllerType.CLOUD, project(EControllerType.CLOUD, 1000L, "home"));
		inform(wDict.ORDERS, array(wDict.ORDERS, order(EControllerOrderType.SERVICE_EXEC, wDict.SERVICE_TYPE_ID, 0x10005, wDict.ACTION, "throw")));
		// The IllegalStateException from ServiceLibrary must be reported as a FAULT result rather
		// than stopping order handling.
		await(() -> reported(EControllerOrderType.SERVICE_EXEC).stream().anyMatch(l_order -> EProcResult.FAULT.get_id() == l_order.get(wDict.RESULT).getInteger()));
		// A second service order after the fault must still run and be reported OK.
		inform(wDict.ORDERS, array(wDict.ORDERS, order(EControllerOrderType.SERVICE_EXEC, wDict.SERVICE_TYPE_ID, 0x10005, wDict.ACTION, "run")));
		await(() -> reported_ok(EControllerOrderType.SERVICE_EXEC));
	}

	@Test
	void each_execute_to_the_launcher_runs_its_scenario_once_and_the_servers_one_is_reported() throws Exception
	{
		execs.clear();
		start(EControllerType.CLOUD, project(EControllerType.CLOUD, 1000L, "home"), scb(3000L));
		// Waits until the scenarios block from the start settings is loaded.
		await(() -> null != inst.getConfig().get_scenarios_block().get_scenario_groups().get(1L));
		// Gives the controller time to run the scenario if it were going to do so without a
		// trigger.
		Thread.sleep(1200);
		assertTrue(execs.isEmpty()); // no EXECUTE, no run

		wPacket command = new wPacket(EProtocolCode.COMMAND);
		// A local client's EXECUTE on channel 0 of launcher 11, in a new session, triggers
		// scenario 5.
		fill(command.get_body(), wDict.SESSION_ID, inst.get_session_manager().create_session(), wDict.LOCATION_ID, 1, wDict.DEVICE_ID, 11,
				wDict.TYPE_ID, ECommandType.EXECUTE.get_id(), wDict.NUM, 0, wDict.PARAM, "");
		assertEquals(EProtocolCode.OK, EProtocolCode.fromId(LocalFunctionManager.exec(inst, command, "/127.0.0.1:40000").get_code()));
		// Exactly one run for one EXECUTE.
		await(() -> 1 == execs.size());

		// The server sends command 9, an EXECUTE of launcher 11, inside the Inform's LOCATIONS
		// tree.
		inform(wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.DEVICES, array(wDict.DEVICES, fill(new wObject(), wDict.ID, 11,
				wDict.COMMANDS, array(wDict.COMMANDS, fill(new wObject(), wDict.ID, 9, wDict.DEVICE_ID, 11, wDict.TYPE_ID, ECommandType.EXECUTE.get_id(), wDict.NUM, 0)))))));
		// Waits for any request whose DATA carries command 9 under the first location's devices
		// with RESULT 1.
		await(() -> new LinkedList<>(requests).stream().map(l_packet -> l_packet.get_body().get(wDict.DATA))
				.filter(l_data -> (null != l_data) && (null != l_data.get(wDict.LOCATIONS)))
				.flatMap(l_data -> l_data.get(wDict.LOCATIONS).getItems().get(0).get(wDict.DEVICES).getItems().stream())
				.filter(l_device -> null != l_device.get(wDict.COMMANDS)).flatMap(l_device -> l_device.get(wDict.COMMANDS).getItems().stream())
				.anyMatch(l_command -> (9L == l_command.get(wDict.ID).getLong()) && (1 == l_command.get(wDict.RESULT).getInteger())));
		// Two EXECUTEs, one local and one from the server, give exactly two runs.
		assertEquals(List.of("TURN_ON 3", "TURN_ON 3"), execs);
	}

	@Test
	void a_device_on_the_server_bridge_exchanges_its_packets_with_the_server() throws Exception
	{
		start(EControllerType.CLOUD, project(EControllerType.CLOUD, 1000L, "home"));
		// Without any order from the server, device 801's inquiry must reach the server as a
		// SERVER_BRIDGE order carrying "ping".
		await(() -> reported(EControllerOrderType.SERVER_BRIDGE).stream()
				.anyMatch(l_order -> (801L == l_order.get(wDict.DEVICE_ID).getLong()) && "ping".equals(l_order.get(wDict.DATA).getString())));
		// The server's reply travels the other way, as a SERVER_BRIDGE order whose DATA, "23.5",
		// goes to Library.event.
		inform(wDict.ORDERS, array(wDict.ORDERS, order(EControllerOrderType.SERVER_BRIDGE, wDict.DEVICE_ID, 801, wDict.DATA, "23.5")));
		await(() -> Double.valueOf(23.5).equals(inst.getConfig().getProject().getDevice(801).get_datashot().get_measures().get(TEMPERATURE_CH1)));
	}
}
