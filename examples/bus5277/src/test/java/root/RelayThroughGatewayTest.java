/*
 * Runs bus5277gw.Main.serve on a loopback server socket in a daemon thread, then connects the
 * controller's TCP_IP interface to it and stacks the example gateway and relay plug-ins on that
 * link. The gateway is checked through INFO, then a bus scan must find exactly one relay. The
 * relay plug-in is initialised with that relay's bus address and UID on the gateway's next BUS5277
 * interface. Commands are verified through inquiries of the channel states. The GatewayHandler
 * only records the device ids the gateway asks to have inquired. Everything is closed in finally:
 * gateway, link, then server socket.
 */
package root;

import calnera.*;
import calnera.enums.*;
import calnera.instances.GatewayInstance;
import calnera.instances.Instance;
import org.junit.jupiter.api.Test;
import ru.p5277.controller.base.local.interfaces.TCP_IP;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

// A relay command and inquiry through the example plug-ins, the real bus5277 code and the controller's TCP_IP interface to the gateway stand-in
class RelayThroughGatewayTest
{
    /**
     * Drops every log message.
     */
    static final LogHandler LH = (l_type, l_message, l_data) -> {};
    /**
     * Channel 1 in the top byte over the DATA_PORT id, the same key the relay's data_parser fills.
     */
    static final int PORT_1 = (1 << 24) | EMeasureType.DATA_PORT.get_id();

    @Test
    void relay_command_and_inquiry() throws Exception
    {
        // Port 0 takes any free port; the TCP_IP link is pointed at the one actually bound.
        ServerSocket ss = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread srv = new Thread(() -> bus5277gw.Main.serve(ss));
        srv.setDaemon(true);
        srv.start();
        // A concurrent set, read by the polling loop below while the handler adds to it.
        Set<Integer> requested = ConcurrentHashMap.newKeySet();
        GatewayHandler gh = new GatewayHandler()
        {
            public Instance attach(PnPInfo l_info) { return null; }
            public void dettach(GatewayInstance l_gateway, Instance l_instance) {}
            public EProcResult event(Instance l_instance, Packet l_packet) { return null; }
            public boolean is_awake_necessary(String l_addr) { return false; }
            public void awake(String l_addr) {}
            public void inquire_request(HashSet<Integer> l_ids) { requested.addAll(l_ids); }
            public Boolean is_exist(String l_bus_addr, Integer l_port, String l_id) { return false; }
        };
        x0001x0100_gateway gw = new x0001x0100_gateway(LH, 0);
        TCP_IP link = new TCP_IP(null); // no controller: TCP_IP needs it only to log its errors
        // Address and port are passed as strings, keyed by their EParamType ids.
        assertEquals(EProcResult.OK, link.init(new HashMap<>(Map.of(EParamType.IP_ADDR.get_id(), "127.0.0.1", EParamType.NET_PORT.get_id(), "" + ss.getLocalPort()))));
        try
        {
            assertEquals(EProcResult.OK, gw.init(null, gh, link, new HashMap<>()));
            DeviceInfo di = new DeviceInfo();
            assertEquals(EProcResult.OK, gw.info(di, false));
            assertTrue(di.is_gateway());
            // 0x100 is the type the server's INFO reports for the gateway.
            assertEquals(0x100, di.get_device_id());

            LinkedList<DeviceInfo> found = new LinkedList<>();
            assertEquals(EProcResult.OK, gw.scan_bus(found, new Instance.ProgressHandler() { public void update(EProcResult l_r, int l_p) {} }));
            assertEquals(1, found.size());
            DeviceInfo rdi = found.get(0);
            // The relay's UID written as 16 hex digits; device id 1 is the type its INFO reports.
            assertEquals("5277000000000002", rdi.get_uid());
            assertEquals(1, rdi.get_device_id());

            HashMap<Integer, String> params = new HashMap<>(Map.of(EParamType.BUS_ADDR.get_id(), rdi.get_bus_addr(), EParamType.UID.get_id(), rdi.get_uid()));
            x0001x0001_relay relay = new x0001x0001_relay(LH, null, 0);
            assertEquals(EProcResult.OK, relay.init(gw, gw.get_next_iface(0, EInterfaceType.BUS5277, 0, params), params));

            HashMap<Integer, Object> m = new HashMap<>();
            assertEquals(EProcResult.OK, relay.inquire(m, new HashMap<>()));
            // The server's relay state starts at 0, so channel 1 reads off.
            assertEquals(false, m.get(PORT_1));
            // TURN_ON sets bit 0, so the data byte 0x01 shows channel 1 on and channel 2 off.
            assertEquals(EProcResult.OK, relay.exec(ECommandType.TURN_ON, 1, null));
            m.clear();
            assertEquals(EProcResult.OK, relay.inquire(m, new HashMap<>()));
            assertEquals(true, m.get(PORT_1));
            assertEquals(false, m.get((2 << 24) | EMeasureType.DATA_PORT.get_id()));
            // SWITCH flips bit 0 back to 0.
            assertEquals(EProcResult.OK, relay.exec(ECommandType.SWITCH, 1, null));
            m.clear();
            assertEquals(EProcResult.OK, relay.inquire(m, new HashMap<>()));
            assertEquals(false, m.get(PORT_1));
            // Channel 3 is past the relay's two channels.
            assertEquals(EProcResult.UNSUPPORTED, relay.exec(ECommandType.TURN_ON, 3, null));

            // the gateway's extra scan reports the changed relay to the host
            for (int i = 0; i < 30 && !requested.contains(1); i++) Thread.sleep(100);
            // Each change marks the relay for the next EXTRASCAN, which reports bus address 1
            // once; no other address may be requested.
            assertEquals(Set.of(1), requested);
            DeviceInfo ui = new DeviceInfo();
            // The relay's own INFO still answers with its UID after the commands.
            assertEquals(EProcResult.OK, relay.info(ui, true));
            assertEquals("5277000000000002", ui.get_uid());
        }
        finally
        {
            gw.disable();
            link.disconnect();
            ss.close();
        }
    }
}
