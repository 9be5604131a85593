/*
 * Passes a device's outgoing packets to the server instead of a wire. communicate decodes the
 * packet bytes as UTF-8 text and wraps them, with a sequence number and the device from
 * set_device, into a ServerBridgeOrder. It queues that order on the communicator and forces a
 * send. The interface never reads, and connect only marks it connected.
 */
package ru.p5277.controller.base.local.interfaces;

import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.EProcResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.orders.ServerBridgeOrder;

// SERVER_BRIDGE: the device's packets go to the server as ServerBridgeOrder; the answers come back through
// ServerBridgeOrder.exec to the device's handler
public class ServerBridge extends RealInterface
{
    /**
     * Shared by every ServerBridge, so order numbers do not repeat across instances; the first
     * order gets 1.
     */
    private static final AtomicInteger sn = new AtomicInteger(0);

    private Device device = null;

    public ServerBridge(c5277_instance l_root_inst)
    {
        super(l_root_inst, EInterfaceType.SERVER_BRIDGE);
    }

    public void set_device(Device l_device)
    {
        device = l_device;
    }

    // Sends only: nothing comes back here (TIMEOUT for a read)
    @Override
    public Packet communicate(Packet l_packet, int l_expected_size, long l_timeout, boolean l_silent)
    {
        if(null == l_packet)
            return new Packet(EProcResult.TIMEOUT);

        String json = new String(l_packet.get_data(), l_packet.get_offset(), l_packet.get_length(), StandardCharsets.UTF_8);
        root_inst.getCommunicator().add_order(new ServerBridgeOrder(root_inst, sn.incrementAndGet(), device, json));
        root_inst.getCommunicator().force();
        // Returns at once with an empty OK packet; l_expected_size and l_timeout play no part.
        return new Packet(EProcResult.OK, new byte[0], 0);
    }

    @Override
    public EProcResult connect(HashMap<Integer, String> l_params)
    {
        connected.set(true);
        return EProcResult.OK;
    }
}
