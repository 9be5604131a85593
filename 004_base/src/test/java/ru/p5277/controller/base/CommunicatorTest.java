/*
 * Tests Communicator against a local WServer: calls made before start must not bring it online,
 * and a started instance must go online, take the server's clock lead, go offline when the server
 * stops and come back online when a new server listens on the same port.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

class CommunicatorTest
{
	private static final LogHandler LH = new LogHandler()
	{
		public void info(Object o) {}
		public void error(Object o) {}
		public void panic(Object o) {}
	};

	/**
	 * Counts accepted informs; it is shared by both servers of one test, so the second server adds
	 * to the first one's count.
	 */
	private final AtomicInteger informs = new AtomicInteger();

	// A server stand-in answering each inform OK with its clock one minute ahead
	private WServer server(int l_port) throws Exception
	{
		return new WServer(new TCPWLink(l_port, 3000, LH), (l_recv, l_packet, l_remote) ->
		{
			// A SERIAL other than 1 gets ACCESS_DENIED; 1 is the serial the test's Config is built
			// with.
			if(EProtocolCode.CNTR_INFORM != EProtocolCode.fromId(l_packet.get_code())) return new wPacket(EProtocolCode.UNSUPPORTED);
			if(1L != l_packet.get_body().get(wDict.SERIAL).getLong()) return new wPacket(EProtocolCode.ACCESS_DENIED);
			informs.incrementAndGet();
			wPacket answer = new wPacket(EProtocolCode.OK);
			// The 60000 ms lead is what the test later expects from get_time_delta, within 5000
			// ms.
			answer.get_body().add(new wNumber(wDict.TIMESTAMP, System.currentTimeMillis() + 60000L));
			return answer;
		}, 1, 2, 3000);
	}

	/**
	 * Polls every 50 ms until the condition holds or the time runs out, then asserts it once more
	 * so that a timeout fails the test.
	 */
	private static void await(BooleanSupplier l_condition, long l_timeout_ms) throws Exception
	{
		long end = System.currentTimeMillis() + l_timeout_ms;
		while(!l_condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(l_condition.getAsBoolean());
	}

	@Test
	void force_and_shutdown_are_harmless_before_start() throws Exception
	{
		Communicator communicator = new Communicator(new c5277_instance());
		communicator.force();
		communicator.shutdown();
		communicator.force();
		assertNotEquals(EState.ONLINE, communicator.get_state());
	}

	@Test
	void goes_offline_when_the_server_is_lost_and_online_when_it_is_back() throws Exception
	{
		int port;
		// Binding port 0 gets a free port, which is released at once so that the server can take
		// it.
		try(ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		c5277_instance inst = new c5277_instance();
		Config config = new Config(inst, 1L, "key")
		{
			@Override
			public void load() {}

			@Override
			public void _save(Long l_serial, String l_key, wObject l_wobj) {}
		};

		WServer server = server(port);
		inst.start(0, port, config, null, EControllerType.CLOUD);
		try
		{
			Communicator communicator = inst.getCommunicator();
			await(() -> EState.ONLINE == communicator.get_state(), 15000);
			assertEquals(0L, communicator.getOfflineTime());
			assertTrue(informs.get() >= 1);
			assertTrue(Math.abs(inst.get_time_delta() - 60000L) < 5000L);

			server.shutdown();
			await(() -> { communicator.force(); return EState.ONLINE != communicator.get_state(); }, 20000);
			long offline = communicator.getOfflineTime();
			Thread.sleep(300);
			// After sleeping 300 ms, the offline time must have grown by at least 250 ms, leaving
			// 50 ms of slack.
			assertTrue(communicator.getOfflineTime() >= offline + 250);

			server = server(port);
			int before = informs.get();
			await(() -> { communicator.force(); return EState.ONLINE == communicator.get_state(); }, 20000);
			// More informs than before shows the new server really got exchanges.
			assertTrue(informs.get() > before);
			assertEquals(0L, communicator.getOfflineTime());
		}
		finally
		{
			inst.shutdown();
			// Runs after the instance is shut down; server is the second one if it was started.
			server.shutdown();
		}
	}
}
