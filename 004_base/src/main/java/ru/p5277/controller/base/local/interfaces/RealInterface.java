package ru.p5277.controller.base.local.interfaces;

import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.EParamType;
import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

// An interface on the controller's own hardware, configured by the params of the project's interface
public abstract class RealInterface extends Interface
{
    protected final c5277_instance root_inst;
    protected String host = null; // IP_ADDR and NET_PORT of TCP_IP and UDP_IP
    protected int net_port = 0;

    public RealInterface(c5277_instance l_root_inst, EInterfaceType l_type)
    {
        super(l_type, new HashMap<Integer, String>());
        root_inst = l_root_inst;
    }

    // Takes a copy of the params (null: none)
    public EProcResult init(HashMap<Integer, String> l_params)
    {
        params = (null == l_params) ? new HashMap<Integer, String>() : new HashMap<>(l_params);
        return EProcResult.OK;
    }

    // IP_ADDR and NET_PORT of the params (TCP_IP, UDP_IP)
    protected EProcResult read_address()
    {
        host = params.get(EParamType.IP_ADDR.get_id());
        try
        {
            net_port = Integer.parseInt(params.get(EParamType.NET_PORT.get_id()));
        }
        catch(Exception ex)
        {
            return EProcResult.INVALID_DATA;
        }
        return (null == host) ? EProcResult.INVALID_DATA : EProcResult.OK;
    }

    @Override
    public synchronized EProcResult disconnect()
    {
        close();
        return EProcResult.OK;
    }

    // Marks the interface disconnected; the subclasses also release their port or socket
    protected void close()
    {
        connected.set(false);
    }

    // A failed exchange: logged, the link closed
    protected Packet failed(boolean l_silent, Exception l_ex)
    {
        log(l_silent, l_ex);
        close();
        return new Packet(EProcResult.BAD_CONNECTION);
    }

    // OK with all the expected bytes, PARTIAL with a part, TIMEOUT with none
    protected static Packet result(byte[] l_data, int l_length, int l_expected_size)
    {
        if((0 == l_length) && (0 < l_expected_size))
            return new Packet(EProcResult.TIMEOUT);

        return new Packet((l_length >= l_expected_size) ? EProcResult.OK : EProcResult.PARTIAL, Arrays.copyOf(l_data, l_length), l_length);
    }

    protected void log(boolean l_silent, Object l_record)
    {
        if(!l_silent)
            root_inst.log(ELogType.ERR, toString(), l_record);
    }
}
