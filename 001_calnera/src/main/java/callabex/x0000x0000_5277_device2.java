/*
 * Driver for a two-channel device reached through an Interface. inquire polls the device with a
 * fixed request and, on success, fills sample temperature measures and one archive event. exec
 * forwards supported commands on channels 1 and 2 as another fixed request. init only stores the
 * interface and parameters that both methods use, so it must run before them.
 */
package callabex;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.Packet;
import calnera.enums.ECommandType;
import calnera.enums.ELogType;
import calnera.enums.EMeasureType;
import calnera.enums.EProcResult;
import calnera.events.ArchEvent;
import calnera.events.Event;
import calnera.instances.DeviceESInstance;
import calnera.instances.Instance;
import calnera.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

public class x0000x0000_5277_device2 extends DeviceESInstance {
    private static final ECommandType SUPPORTED_CMDS[] = {ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH, ECommandType.SET_TIMER};

    private Integer addr = null;

    public x0000x0000_5277_device2(LogHandler l_log, DeviceStorage l_vs, long l_time_delta) {
        super(l_log, l_vs, l_time_delta);

        version = "0.1";
    }

    @Override
    public EProcResult init(Instance l_parent_instance, Interface l_iface, HashMap<Integer, String> l_params) {
        iface = l_iface;
        params = l_params;

        return EProcResult.OK;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
        byte _data[] = new byte[]{'1', '2', '3', 0};
        Packet reqv_packet = new Packet(_data);
        Packet resp_packet = iface.communicate(reqv_packet, 2, false);
        // Measures and the event are added only when the response result is OK. That result is
        // returned either way, so callers see a failure with the maps unchanged.
        if (EProcResult.OK == resp_packet.get_result()) {
            // пример временных значений измерений
            l_measures.put(0x1000000 | EMeasureType.TEMPERATURE.get_id(), 15.6);
            l_measures.put(0x2000000 | EMeasureType.TEMPERATURE.get_id(), 17.198);

            // пример события формируем из временных значений
            int record_id = 1;
            ArchEvent ae = new ArchEvent(record_id, get_currentTimeMillis(), false);
            ae.add(EMeasureType.TEMPERATURE.get_id(), 0, -10.5f);
            l_events.put(record_id, ae);

            log(ELogType.DBG, "got measures");
        }
        return resp_packet.get_result();
    }

    @Override
    public EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_param) {
        // A channel outside 1..2, or a command missing from SUPPORTED_CMDS, returns UNSUPPORTED.
        // Otherwise the same request is sent whatever the command or param, so channel 1 with
        // TURN_ON and channel 2 with SET_TIMER send identical bytes.
        if (1 <= l_channel_num && 2 >= l_channel_num)
            if (!Arrays.asList(SUPPORTED_CMDS).contains(l_command))
                return EProcResult.UNSUPPORTED;
            else {
                byte _data[] = new byte[]{'1', '1', '1', 0};
                Packet reqv_packet = new Packet(_data);
                return iface.communicate(reqv_packet, 1, false).get_result();
            }
        else
            return EProcResult.UNSUPPORTED;
    }

    @Override
    public boolean touch() {
        return false;
    }

    @Override
    public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {
        return EProcResult.UNSUPPORTED;
    }
}
