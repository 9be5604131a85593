package root;

import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.enums.ECommandType;
import calnera.enums.EMeasureType;
import calnera.enums.EProcResult;
import calnera.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.Bus5277DeviceInstance;

// Example bus5277 relay plug-in (vendor 0x0001, type 0x0001): two channels; its data is one byte, bit n-1 = channel n on
public class x0001x0001_relay extends Bus5277DeviceInstance
{
    public static final int CHANNELS = 2;

    public x0001x0001_relay(LogHandler l_log, DeviceStorage l_storage, long l_time_delta)
    {
        super(l_log, l_storage, l_time_delta, 1);
    }

    @Override
    public EProcResult exec(ECommandType l_command, int l_channel, byte[] l_param)
    {
        return exec(l_command, l_channel, l_param, CHANNELS, ECommandType.TURN_ON, ECommandType.TURN_OFF, ECommandType.SWITCH);
    }

    // each channel's state as DATA_PORT of that channel
    @Override
    protected void data_parser(long l_stamp, byte[] l_data, HashMap<Integer, Object> l_measures, boolean l_time_already_corrected)
    {
        if (null == l_data || 0 == l_data.length) return;
        for (int ch = 1; ch <= CHANNELS; ch++)
            l_measures.put((ch << 24) | EMeasureType.DATA_PORT.get_id(), 0 != (l_data[0] & (1 << (ch - 1))));
    }

    // the relay sits on the bus5277 bus only
    @Override
    protected EProcResult inquire_rs485(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
    {
        return EProcResult.UNSUPPORTED;
    }
}
