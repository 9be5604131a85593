/*
 * Applies a project from a local client session through LocalFunctionManager, with one device on
 * the controller's TCP_IP interface whose library talks to a loopback socket run by serve. The
 * test checks the polled temperature in the device's datashot, in the BY_CLIENT measures handler
 * and in a CNTR_DATA_GET reply. It then sends a COMMAND and checks that the socket received it.
 * The static members TEMPERATURE_CH1, start, fill, array and await are also used by the other
 * tests.
 */
package ru.p5277.controller.base.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.Packet;
import calnera.enums.ECommandType;
import calnera.enums.EInterfaceType;
import calnera.enums.EMeasureType;
import calnera.enums.ENetworkStatus;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.events.ArchEvent;
import calnera.events.Event;
import calnera.instances.DeviceInstance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.Loader;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

// A project applied by a local client polls its device on the controller's TCP_IP interface through the device's library
public class ProjectPollingTest
{
	/**
	 * Measure key: 1 shifted left 24 bits, ORed with the TEMPERATURE type id. Channel 1 thus sets
	 * bit 24 and the type id fills the low bits, which assumes the id stays below 1 << 24.
	 */
	public static final int TEMPERATURE_CH1 = (1 << 24) | EMeasureType.TEMPERATURE.get_id();
	/**
	 * Client address passed with each local request.
	 */
	static final String REMOTE = "/127.0.0.1:40000";

	// Device library talking to the test's socket: 'Q' -> two bytes of tenths of a degree (also an archive record of them), 'C'<channel> -> 'K'
	public static class Library extends DeviceInstance
	{
		public Library(LogHandler l_log, DeviceStorage l_storage, long l_time_delta)
		{
			super(l_log, l_storage, l_time_delta);
		}

		public EProcResult disconnect()
		{
			return iface.disconnect();
		}

		public EProcResult exec(ECommandType l_type, int l_channel, byte[] l_param)
		{
			// Sends 'C' and the channel byte and reads a one-byte reply; the second argument
			// matches the reply size serve sends, 1 here and 2 for 'Q'. The result is OK only if
			// the exchange succeeded and that byte is 'K'.
			Packet answer = iface.communicate(new Packet(new byte[] {'C', (byte)l_channel}), 1, 1000, false);
			return ((EProcResult.OK == answer.get_result()) && ('K' == answer.get_data()[0])) ? EProcResult.OK : EProcResult.FAULT;
		}

		public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
		{
			Packet answer = iface.communicate(new Packet(new byte[] {'Q'}), 2, 1000, false);
			if(EProcResult.OK != answer.get_result())
				return answer.get_result();
			// Big-endian 16-bit tenths: serve replies with {0, 215}, so (0 << 8) | 215 = 215, and
			// 215 / 10.0 = 21.5.
			l_measures.put(TEMPERATURE_CH1, (((answer.get_data()[0] & 0xff) << 8) | (answer.get_data()[1] & 0xff)) / 10.0);
			// The same value is also returned as an archive record under event key 1, which the
			// test expects in ARCH_MEASURES rather than in EVENTS.
			ArchEvent record = new ArchEvent(1, 1000L, false);
			record.add(EMeasureType.TEMPERATURE.get_id(), 1, l_measures.get(TEMPERATURE_CH1));
			l_events.put(1, record);
			return EProcResult.OK;
		}

		public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing)
		{
			return EProcResult.UNSUPPORTED;
		}
	}

	/**
	 * Each request byte the socket received; a 'C' gets its channel number appended, so TURN_ON on
	 * channel 2 shows as "C2".
	 */
	private final List<String> requests = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Measures passed to the BY_CLIENT handler, keyed by device id.
	 */
	private final Map<Long, HashMap<Integer, Object>> events = new ConcurrentHashMap<>();
	private ServerSocket server = null;
	private c5277_instance inst = null;

	@AfterEach
	void stop() throws Exception
	{
		if((null != inst) && (null != inst.getConfig().getProject()))
			inst.getConfig().getProject().disable();
		if(null != server)
			server.close();
	}

	// The device's end of the bus: answers each connection's requests
	private int serve() throws Exception
	{
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() ->
		{
			// Handles connections one after another until close; close makes accept throw, the
			// catch swallows that, and the loop condition then ends the thread.
			while(!server.isClosed())
			{
				try(Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					// Reads one byte at a time until end of stream; 'Q' is answered with {0, 215}
					// and any other code with 'K'.
					for(int code = in.read(); -1 != code; code = in.read())
					{
						requests.add((char)code + ('C' == code ? Integer.toString(in.read()) : ""));
						out.write('Q' == code ? new byte[] {0, (byte)215} : new byte[] {'K'});
						out.flush();
					}
				}
				catch(Exception ex) {}
			}
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	// A BY_CLIENT instance whose device libraries are l_library
	public static c5277_instance start(Class l_library) throws Exception
	{
		c5277_instance result = new c5277_instance();
		Config config = new Config(result, 1L, "key")
		{
			public void load() {}
			public void _save(Long l_serial, String l_key, wObject l_wobj) {}
		};
		Loader loader = new Loader()
		{
			public DeviceStorage getDeviceStorage(long l_lib_id) { return null; }
			// Content types other than DEVICE_LIBRARY give null.
			public Class get_class(EContentType l_type, String l_mask) { return (EContentType.DEVICE_LIBRARY == l_type) ? l_library : null; }
			public void put_class(EContentType l_type, String l_mask, byte[] l_data) {}
		};
		result.start(0, 0, config, loader, EControllerType.BY_CLIENT);
		return result;
	}

	// Adds key, value pairs to l_target: a value that is a wObject goes as it is (it has its key)
	public static wObject fill(wObject l_target, Object... l_key_value)
	{
		// Reads the arguments in key and value pairs. The key must be a wDict, and values go to
		// wString, a Boolean wNumber or a Number wNumber. For example, fill(o, ID, 601, NAME, "x")
		// adds two fields. An odd argument count throws ArrayIndexOutOfBoundsException, and any
		// other value type throws ClassCastException.
		for(int index = 0; index < l_key_value.length; index += 2)
		{
			wDict key = (wDict)l_key_value[index];
			Object value = l_key_value[index + 1];
			l_target.add((value instanceof wObject) ? (wObject)value : (value instanceof String) ? new wString(key, (String)value) :
					(value instanceof Boolean) ? new wNumber(key, (Boolean)value) : new wNumber(key, (Number)value));
		}
		return l_target;
	}

	public static wArray array(wDict l_key, wObject... l_items)
	{
		wArray result = new wArray(l_key);
		for(wObject item : l_items)
			result.add(item);
		return result;
	}

	// A local client's request in the session
	private wPacket request(EProtocolCode l_code, long l_session, Object... l_key_value) throws Exception
	{
		wPacket result = new wPacket(l_code);
		// The session id goes in first, then the caller's pairs.
		fill(result.get_body(), wDict.SESSION_ID, l_session);
		fill(result.get_body(), l_key_value);
		// Goes straight to LocalFunctionManager, with no socket involved.
		return LocalFunctionManager.exec(inst, result, REMOTE);
	}

	public static void await(BooleanSupplier l_condition) throws Exception
	{
		// Polls every 20 ms for up to 5 s, then checks the condition once more, so a timeout fails
		// the assertion.
		long end = System.currentTimeMillis() + 5000;
		while(!l_condition.getAsBoolean() && (System.currentTimeMillis() < end))
			Thread.sleep(20);
		assertTrue(l_condition.getAsBoolean());
	}

	@Test
	void a_device_on_the_tcp_interface_is_inquired_and_commanded_through_its_library() throws Exception
	{
		int port = serve();
		inst = start(Library.class);
		// Records the measures the controller hands to the BY_CLIENT handler, keyed by device id.
		inst.set_me_handler((l_device_id, l_measures) -> events.put(l_device_id, l_measures));
		long session = inst.get_session_manager().create_session();

		wObject w_iface = fill(new wObject(wDict.IFACE), wDict.TYPE_ID, EInterfaceType.TCP_IP.get_id(), wDict.NUM, 0, wDict.PARAMS, array(wDict.PARAMS,
				fill(new wObject(), wDict.TYPE_ID, EParamType.IP_ADDR.get_id(), wDict.VALUE, "127.0.0.1"),
				fill(new wObject(), wDict.TYPE_ID, EParamType.NET_PORT.get_id(), wDict.VALUE, Integer.toString(port))));
		wObject w_device = fill(new wObject(), wDict.ID, 601, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 3, wDict.TYPE_ID, 1, wDict.NAME, "thermometer",
				wDict.ICON, "default", wDict.PLACE_ID, 1, wDict.DISABLED, false, wDict.IFACE_ID, 1, wDict.IFACE, w_iface);
		wObject w_project = fill(new wObject(wDict.PROJECT),
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1, wDict.NAME, "sensor")),
				wDict.CNTR_IFACES, array(wDict.CNTR_IFACES, fill(new wObject(), wDict.ID, 1, wDict.TYPE_ID, EInterfaceType.TCP_IP.get_id(), wDict.NUM, 0)),
				wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.NAME, "home", wDict.DEVICES, array(wDict.DEVICES, w_device))));

		assertEquals(EProtocolCode.OK, EProtocolCode.fromId(request(EProtocolCode.PROJECT_APPLY, session, wDict.PROJECT, w_project).get_code()));
		Device device = inst.getConfig().getProject().getDevice(601);
		// Waits for both the datashot status and the handler's copy of the measures.
		await(() -> (ENetworkStatus.OK == device.get_datashot().get_network_status()) && events.containsKey(601L));
		assertEquals(21.5, device.get_datashot().get_measures().get(TEMPERATURE_CH1));
		assertEquals(21.5, events.get(601L).get(TEMPERATURE_CH1)); // BY_CLIENT: to the client's handler

		wPacket data = request(EProtocolCode.CNTR_DATA_GET, session, wDict.ID, 1);
		List<String> shown = new LinkedList<>();
		wObject w_data = data.get_body().get(wDict.DEVICES).getItems().get(0);
		// Collects the channel 1 temperature measures; their value comes back as the text "21.5".
		for(wObject w_measure : w_data.get(wDict.MEASURES).getItems())
			if(TEMPERATURE_CH1 == w_measure.get(wDict.TYPE_ID).getInteger())
				shown.add(w_measure.get(wDict.VALUE).getString());
		assertEquals(List.of("21.5"), shown);
		assertEquals(1, w_data.get(wDict.ARCH_MEASURES).getItems().size()); // the archive record as archive, not as an event
		assertTrue(w_data.get(wDict.EVENTS).getItems().isEmpty());

		// TURN_ON of channel 2 of device 601; the library then sends 'C' with byte 2.
		assertEquals(EProtocolCode.OK, EProtocolCode.fromId(request(EProtocolCode.COMMAND, session, wDict.LOCATION_ID, 1,
				wDict.TYPE_ID, ECommandType.TURN_ON.get_id(), wDict.DEVICE_ID, 601, wDict.NUM, 2, wDict.PARAM, "").get_code()));
		// The command queued by that request is the first one in the device's container.
		Command command = device.get_commands_container().get_commands_copy().get(0);
		await(() -> null != command.get_result());
		assertEquals(Boolean.TRUE, command.get_result());
		assertTrue(requests.contains("C2"));
	}
}
