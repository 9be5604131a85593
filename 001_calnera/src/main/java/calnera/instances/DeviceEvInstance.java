/*
 * Abstract device instance driven by events: subclasses set up a receiver bound to a DeviceHandler
 * and process incoming Packets, filling the given measures map.
 */
package calnera.instances;

import calnera.DeviceHandler;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.Packet;
import calnera.enums.EProcResult;

import java.util.HashMap;

public abstract class DeviceEvInstance extends DeviceInstance
{
    public DeviceEvInstance(LogHandler log, DeviceStorage storage, long timeDelta)
    {
        super(log, storage, timeDelta);
    }

    public abstract void receiver_init(DeviceHandler l_handler);

    public abstract EProcResult event(Packet l_packet, HashMap<Integer, Object> l_measures);
}
