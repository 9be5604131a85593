/*
 * Abstract gateway instance whose subclasses answer get_exstrascan_enabled for a given interface
 * type.
 */
package calnera.instances;

import calnera.LogHandler;
import calnera.enums.EInterfaceType;

public abstract class GatewayESInstance extends GatewayInstance
{
    public GatewayESInstance(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    public abstract boolean get_exstrascan_enabled(EInterfaceType l_iface_type);
}
