/*
 * Lets a scenario run only while one channel of a scenario blocker device is on; the parameter
 * names the device and channel, and each check reads that channel's state.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ScenarioBlockerDevice;
import ru.p5277.controller.base.local.ScenarioParam;

public class BlockerFactor extends SExternalFactor
{
    // declarations
    private Long device_id;
    private int  num;

    // ctors/dtors
    public BlockerFactor( c5277_instance l_root_inst, ScenarioParam l_param )
    {
        super(l_root_inst, l_param);

        try
        {
            // parse params: "<device id>,<channel number>"
            String[] tmp = param.getValue().split(",");
            // For example, "12, 3" gives device 12 and channel 3. A malformed value is only
            // printed, and the fields keep their defaults.
            this.device_id = Long.parseLong(tmp[0].trim());
            this.num       = Integer.parseInt(tmp[1].trim());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam l_param)
    {
        boolean valid = true;
        return valid;
    }

    public boolean is_allowed()
    {
        Boolean result = null;

        // The device is looked up again on every call instead of being stored.
        Device device = this.root_inst.getConfig().getProject().get_devices().get(this.device_id);
        if((null != device) && (device instanceof ScenarioBlockerDevice))
        {
            ScenarioBlockerDevice sbd = (ScenarioBlockerDevice) device;
            result = sbd.get_channel_state(this.num);
        }

        // A missing device, a device of another type, or a null channel state all count as not
        // allowed.
        return (null == result) ? false : result;
    }
}
