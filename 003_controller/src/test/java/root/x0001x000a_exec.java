/*
 * A device library whose only working entry point is shellExec; each device operation answers
 * UNSUPPORTED.
 */
package root;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.enums.ECommandType;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.instances.DeviceInstance;
import calnera.instances.Executable;

import java.util.HashMap;

// A device library for `-e`: its shell exec answers the number given as its first argument
public class x0001x000a_exec extends DeviceInstance implements Executable
{
    /**
     * Passes log, storage and time delta straight to DeviceInstance.
     */
    public x0001x000a_exec(LogHandler l_log, DeviceStorage l_storage, long l_time_delta)
    {
        super(l_log, l_storage, l_time_delta);
    }

    @Override
    public int shellExec(String[] l_args)
    {
        // The parsed number becomes the return value. A missing argument throws
        // ArrayIndexOutOfBoundsException, and a non-integer throws NumberFormatException.
        return Integer.parseInt(l_args[0]);
    }

    @Override
    public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing)
    {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult exec(ECommandType l_command_type, int l_channel_num, byte[] l_param)
    {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
    {
        return EProcResult.UNSUPPORTED;
    }
}
