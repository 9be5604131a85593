package ru.p5277.controller.base.local.interfaces;

import calnera.Packet;
import calnera.enums.EInterfaceType;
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
