/*
 * Service instance bridging to masters named by string ids: subclasses bring a master up or down
 * and send data to it, while receive wraps incoming bytes into a Packet and forwards it.
 */
package calnera.instances;

import calnera.LogHandler;
import calnera.Packet;
import calnera.enums.EProcResult;

public abstract class BridgeServiceInstance extends ServiceInstance
{
    public BridgeServiceInstance(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    public abstract EProcResult up(String l_master_id);
    public abstract EProcResult down(String l_master_id);
    public abstract EProcResult send(String l_master_id, byte[] l_data);

    public EProcResult receive(String l_master_id, long l_sn, byte[] l_data)
    {
        Packet packet = new Packet(l_data);
        // Sequence number joins master id and serial in hex, e.g. master m1 with serial 255 gives
        // m1,ff.
        packet.set_seq_num(l_master_id + "," + Long.toHexString(l_sn));

        // Hands this instance and the packet to the inherited service_handler and returns its
        // result.
        return service_handler.event(inst, packet);
    }

}
