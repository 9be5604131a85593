/*
 * Abstract device instance whose subclasses must implement touch, returning a boolean result.
 */
package calnera.instances;

import calnera.DeviceStorage;
import calnera.LogHandler;

public abstract class DeviceESInstance  extends DeviceInstance
{
    public DeviceESInstance(LogHandler log, DeviceStorage storage, long timeDelta)
    {
        super(log, storage, timeDelta);
    }

    public abstract boolean touch();
}
