/*
 * Runs a whole controller instance in-process and talks to it over real sockets. TCP requests go
 * to its local client port, UDP datagrams test discovery, and a loopback ServerSocket stands in
 * for the server it links to. start() restarts the instance with a given serial, key and server
 * port. stop() is the per-test teardown and also runs first in every start, so a test can restart
 * the controller partway through. While an instance runs, user.home points at a @TempDir, and it
 * is restored afterwards.
 */
package ru.p5277.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calnera.enums.ECommandType;
import calnera.enums.ELogType;
import calnera.enums.EProtocolType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.LinkedList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

// The controller started as Main starts it, on a temporary home: a local client on CLIENT_PORT, a server on loopback
class ControllerTest
{
	private static final long SERIAL = 0x5277L;
	private static final String KEY = "key";
	private static final long DEVICE = 901;
	/**
	 * The real user.home, kept so stop() can put it back.
	 */
	private static final String HOME = System.getProperty("user.home");

	@TempDir
	Path home;

	private c5277_instance inst = null;

	// Stops the running instance, then starts one as Main does with -siteid 0 and the server link on l_server_port
	private void start(Long l_serial, String l_key, int l_server_port) throws Exception
	{
		// Shuts down any running instance first, which lets a test call start again to restart.
		stop();
		// Set before the instance is built, so anything it reads from user.home points into the
		// temporary directory.
		System.setProperty("user.home", home.toString());
		// A log that keeps and reports nothing.
		Log log = new Log()
		{
			public LinkedList<LogRecord> get_records() { return new LinkedList<>(); }
			public void put_record(LogRecord l_record) {}
			public void set_informed(Collection<LogRecord> l_records) {}
			public void log(ELogType l_type, String l_tag, Object l_message) {}
		};
		inst = new c5277_instance(log, "test", new MainStorage("system"));
		// MainConfig carries the serial and key; with both null, the controller stays silent on
		// discovery, as a test below checks.
		inst.start(0, l_server_port, new MainConfig(inst, 0, l_serial, l_key), new MainLoader(), null, EProtocolType.TCP);
	}

	@AfterEach
	void stop()
	{
		// Null-safe because start calls it before the first instance exists.
		if(null != inst) inst.shutdown();
		inst = null;
		System.setProperty("user.home", HOME);
	}

	private static int free_port() throws Exception
	{
		// Binds port 0 so the system picks a free port, then closes the socket and returns the
		// number.
		try(ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
	}

	private static wObject obj(wObject l_obj, wObject... l_items)
	{
		// Returns the same object, so nested bodies can be built in one expression.
		for(wObject item : l_items) l_obj.add(item);
		return l_obj;
	}

	private static EProtocolCode code(wPacket l_packet)
	{
		return EProtocolCode.fromId(l_packet.get_code());
	}

	private static void send(DataOutputStream l_out, wPacket l_packet, int l_seq, boolean l_reply) throws Exception
	{
		// The sequence number and reply flag go into the frame before it is written.
		l_packet.set_frame(l_seq, l_reply);
		l_packet.write(l_out);
		l_out.flush();
	}

	// One request over the local TCP server
	private static wPacket request(Socket l_socket, EProtocolCode l_code, wObject... l_items) throws Exception
	{
		// Always sent as request sequence 1, and the next packet read is taken as its answer.
		send(new DataOutputStream(l_socket.getOutputStream()), packet(l_code, l_items), 1, false);
		return wPacket.read(new DataInputStream(l_socket.getInputStream()));
	}

	private static wPacket packet(EProtocolCode l_code, wObject... l_items)
	{
		return new wPacket(l_code, obj(new wObject(), l_items));
	}

	private static Socket client() throws Exception
	{
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), c5277_instance.CLIENT_PORT);
		// Reads give up after 5 s, so a missing answer fails the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static wPacket login(Socket l_socket, String l_key) throws Exception
	{
		// The controller receives SERIAL and the SHA-256 of the key's UTF-8 bytes, never the key
		// itself.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(l_key.getBytes(StandardCharsets.UTF_8));
		return request(l_socket, EProtocolCode.LOGIN, new wNumber(wDict.SERIAL, SERIAL), new wBytes(wDict.HASH, hash));
	}

	private static wObject session(wPacket l_login)
	{
		assertEquals(EProtocolCode.OK, code(l_login));
		// Asserts the login worked and wraps its session id as an item to attach to later
		// requests.
		return new wNumber(wDict.SESSION_ID, l_login.get_body().get(wDict.SESSION_ID).getLong());
	}

	@Test
	void login_with_the_keys_hash_then_echo_and_logout() throws Exception
	{
		start(SERIAL, KEY, free_port());
		try(Socket socket = client())
		{
			// A denied login leaves the connection usable for the next attempt.
			assertEquals(EProtocolCode.ACCESS_DENIED, code(login(socket, "wrong")));
			wObject session = session(login(socket, KEY));
			assertEquals(EProtocolCode.OK, code(request(socket, EProtocolCode.ECHO, session)));
			assertEquals(EProtocolCode.OK, code(request(socket, EProtocolCode.LOGOUT, session)));
			// After logout, the same session id is refused.
			assertEquals(EProtocolCode.INVALID_SESSION, code(request(socket, EProtocolCode.ECHO, session)));
		}
	}

	private static wPacket discover() throws Exception
	{
		try(DatagramSocket socket = new DatagramSocket())
		{
			// Waits 2 s for an answer; on timeout it returns null, meaning no controller answered.
			socket.setSoTimeout(2000);
			byte[] data = wPacket.encode(new wPacket(EProtocolCode.CNTR_DISCOVERY));
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), c5277_instance.CLIENT_PORT));
			// 65536 bytes hold any UDP payload.
			DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
			socket.receive(dp);
			return wPacket.decode(dp.getData(), dp.getLength());
		}
		catch(SocketTimeoutException ex)
		{
			return null;
		}
	}

	@Test
	void discovery_answers_with_the_serial_and_is_silent_without_one() throws Exception
	{
		start(SERIAL, KEY, free_port());
		assertEquals(SERIAL, discover().get_body().get(wDict.SERIAL).getLong());
		// Restarting with no serial and no key must leave discovery unanswered.
		start(null, null, free_port());
		assertNull(discover());
	}

	@Test
	void applied_project_survives_a_restart_and_takes_the_servers_commands() throws Exception
	{
		start(SERIAL, KEY, free_port());
		// Device 901 has vendor 1, device id 2 and type 1, and sits in place 1 of location 1.
		wObject w_device = obj(new wObject(), new wNumber(wDict.ID, DEVICE), new wNumber(wDict.VENDOR_ID, 1), new wNumber(wDict.DEVICE_ID, 2),
			new wNumber(wDict.TYPE_ID, 1), new wString(wDict.NAME, "lamp"), new wString(wDict.ICON, "default"), new wNumber(wDict.PLACE_ID, 1),
			new wNumber(wDict.DISABLED, false));
		wObject w_project = obj(new wObject(wDict.PROJECT),
			obj(new wObject(wDict.CONTROLLER), new wNumber(wDict.SERIAL, SERIAL), new wNumber(wDict.TYPE_ID, EControllerType.PC.get_id())),
			obj(new wArray(wDict.DEVICE_TYPES), obj(new wObject(), new wNumber(wDict.ID, 1))),
			obj(new wArray(wDict.LOCATIONS), obj(new wObject(), new wNumber(wDict.ID, 1), new wString(wDict.NAME, "hall"), obj(new wArray(wDict.DEVICES), w_device))));
		try(Socket socket = client())
		{
			// Applying the project needs a logged-in session.
			assertEquals(EProtocolCode.OK, code(request(socket, EProtocolCode.PROJECT_APPLY, session(login(socket, KEY)), w_project)));
		}

		// Listens on loopback with a backlog of 1; the controller is restarted with this port as
		// its server link.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			start(SERIAL, KEY, server.getLocalPort());
			Project project = inst.getConfig().getProject();
			assertTrue(project.get_timestamp() < 0);	// still marked as locally modified
			// After the restart, the project has been read back with location 1 still named
			// "hall".
			assertEquals("hall", project.get_locations().get(1L).get_name());
			// The device is looked up now, before the link runs, so the final check relies on the
			// command reaching this same object.
			Device device = project.getDevice(DEVICE);

			// The server: answers the controller's informs OK and pushes one INFORM with a command for the device
			try(Socket link = server.accept())
			{
				link.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(link.getInputStream());
				DataOutputStream out = new DataOutputStream(link.getOutputStream());
				// The first packet the controller sends on the new link is its inform, carrying
				// its serial.
				wPacket packet = wPacket.read(in);
				assertEquals(EProtocolCode.CNTR_INFORM, code(packet));
				assertEquals(SERIAL, packet.get_body().get(wDict.SERIAL).getLong());
				// The reply reuses the inform's sequence number with the reply flag set.
				send(out, new wPacket(EProtocolCode.OK), packet.get_seq(), true);
				wObject w_command = obj(new wObject(), new wNumber(wDict.ID, 77), new wNumber(wDict.TYPE_ID, ECommandType.TURN_ON.get_id()), new wNumber(wDict.NUM, 3));
				// The server's own INFORM carries command 77, TURN_ON on channel 3, for device 901
				// under location 1, sent as request sequence 1.
				send(out, packet(EProtocolCode.INFORM, obj(new wArray(wDict.LOCATIONS), obj(new wObject(), new wNumber(wDict.ID, 1),
					obj(new wArray(wDict.DEVICES), obj(new wObject(), new wNumber(wDict.ID, DEVICE), obj(new wArray(wDict.COMMANDS), w_command)))))), 1, false);
				// Requests from the controller are acknowledged until the first reply arrives,
				// which must be the answer to that INFORM.
				while(!(packet = wPacket.read(in)).is_reply())
					send(out, new wPacket(EProtocolCode.OK), packet.get_seq(), true);
				assertEquals(EProtocolCode.OK, code(packet));
			}
			// The command must be queued on the device with its id, type and channel intact.
			assertTrue(device.get_commands_container().get_commands_copy().stream()
				.anyMatch(l_command -> (77L == l_command.get_id()) && (ECommandType.TURN_ON == l_command.getType()) && (3 == l_command.get_channel_num())));
		}
	}
}
