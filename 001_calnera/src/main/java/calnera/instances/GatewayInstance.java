/*
 * Base for gateways under a parent instance: init stores the parent, GatewayHandler, interface and
 * parameters and reads the UID, while subclasses supply init data, touch, interface lookup and
 * receiver setup. Event handling and bus scanning report UNSUPPORTED unless overridden.
 */
package calnera.instances;

import calnera.DeviceInfo;
import calnera.GatewayHandler;
import calnera.LogHandler;
import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.interfaces.Interface;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class GatewayInstance extends Instance
{
    protected Instance parent;
    protected GatewayHandler handler;

    public GatewayInstance(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    public EProcResult event(GatewayHandler l_handler, Packet l_bp)
    {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult scan_bus(LinkedList<DeviceInfo> l_sbris, Instance.ProgressHandler l_ph)
    {
        return EProcResult.UNSUPPORTED;
    }

    public abstract byte[] get_init_data();
    public abstract boolean touch();
    public abstract Interface get_next_iface(Integer l_first_id, EInterfaceType l_iface_type, Integer l_second_id, HashMap<Integer, String> l_params);
    public abstract void receiver_init();

    /**
     * Stores the references as given, uncopied; only UID is read from params, and a missing UID
     * keeps the current one.
     */
    public EProcResult init(Instance l_parent, GatewayHandler l_handler, Interface l_iface, HashMap <Integer, String> l_params)
    {
        parent = l_parent;
        handler = l_handler;
        iface = l_iface;
        params = l_params;

        if(null != params)
        {
            String value = params.get(EParamType.UID.get_id());
            if(null != value) uid = value;
        }

        return EProcResult.OK;
    }

    /**
     * Null until init has run.
     */
    public GatewayHandler get_handler()
    {
        return handler;
    }
}
