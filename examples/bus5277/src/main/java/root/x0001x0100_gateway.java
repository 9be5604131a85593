package root;

import calnera.DeviceInfo;
import calnera.LogHandler;
import calnera.enums.ECommandType;
import calnera.enums.EProcResult;
import calnera.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.Bus5277GatewayInstance;

// Example bus5277 gateway plug-in (vendor 0x0001, type 0x0100): Bus5277GatewayInstance does the work
public class x0001x0100_gateway extends Bus5277GatewayInstance
{
    public x0001x0100_gateway(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    // the gateway has no channels of its own
    @Override
    public EProcResult exec(ECommandType l_command, int l_channel, byte[] l_param)
    {
        return EProcResult.UNSUPPORTED;
    }

    // the gateway measures nothing: an inquiry checks that it answers
    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
    {
        return info(new DeviceInfo(), false);
    }

    @Override
    public boolean touch()
    {
        return EProcResult.OK == info(new DeviceInfo(), false);
    }
}
