/*
 * Base for devices under a parent instance: init stores the parent, interface and parameters and
 * reads the UID and interrogation period from them, and connect then hands connection parameters
 * to that interface. The DeviceStorage from construction stays available to subclasses.
 */
package calnera.instances;

import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.enums.EInterrogatePeriod;
import calnera.enums.ELogType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.interfaces.Interface;

import java.util.HashMap;

public abstract class DeviceInstance extends Instance
{
    protected Instance parent;
    protected EInterrogatePeriod period;
    protected DeviceStorage storage;

    public DeviceInstance(LogHandler log, DeviceStorage storage, long timeDelta)
    {
        super(log, timeDelta);
        this.storage = storage;
    }

    public void shutdown()
    {

    }

    /**
     * Until init has set an interface there is nothing to connect through, so the call reports
     * SENSELESS.
     */
    public EProcResult connect(HashMap <Integer, String> l_iface_params)
    {
        if(null != iface)
            return iface.connect(l_iface_params);
        else
            return EProcResult.SENSELESS;
    }

    public EProcResult init(Instance l_parent, Interface l_iface, HashMap <Integer, String> l_params)
    {
        parent = l_parent;
        iface = l_iface;
        params = l_params;

        // A null map replaces the default empty one, so get_params then returns null.
        if(null != params)
        {
            String value = params.get(EParamType.UID.get_id());
            // A missing UID keeps the current value, an empty string by default.
            if(null != value) uid = value;

            value = params.get(EParamType.PERIOD.get_id());

            if(null != value)
            {
                try
                {
                    // valueOf needs the exact constant name; an unknown name is logged as a
                    // warning, period keeps its old value, and init still returns OK.
                    period = EInterrogatePeriod.valueOf(value);
                }
                catch(Exception ex)
                {
                    lh.log(ELogType.WRN, toString(), ex);
                }
            }
        }

        return EProcResult.OK;
    }


    public EProcResult disconnect()
    {
        return EProcResult.SENSELESS;
    }

}
