package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.ELogType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class DeviceStateReason extends SRReason {
    public static final String ONLINE_SIGN  = "O";
    public static final String OFFLINE_SIGN = "F";
    public static final String RESTART_SIGN = "R";

    public static final long PERIOD = 1000 * 30;

    private Scenario scenario;
    private boolean online;
    private boolean offline;
    private boolean restart;
    private long ttl;

    private Map<Long, Long> locked;

    //------------------------------------------------------------------------------------------------------------------
    public DeviceStateReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
        super(l_root_inst, l_param);
        locked = new HashMap<Long, Long>();

        try {
            String[] tmp = param.getValue().split(",");

            online = tmp[0].contains(ONLINE_SIGN);
            offline = tmp[0].contains(OFFLINE_SIGN);
            restart = tmp[0].contains(RESTART_SIGN);
            ttl = Integer.parseInt(tmp[1]) * 60 * 1000L;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;

        return valid;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        Boolean result = null;

        try {
            if (0 != ttl) {
                result = false;

                for (Device device : root_inst.getConfig().getProject().get_devices().values()) {
                    Datashot shot = device.get_datashot();

                    if (null == shot) {
                        continue;
                    }

                    Long lockTimestamp = locked.get(device.getId());
                    long curTimestamp = root_inst.get_current_time();

                    if (0 != shot.getLastDataTimestamp() && (curTimestamp - shot.getLastDataTimestamp() > ttl)) {
                        if (null == lockTimestamp) {
                            result = true;
                        }

                        locked.put(device.getId(), curTimestamp);
                    } else if ((null != lockTimestamp) && (curTimestamp - lockTimestamp > PERIOD)) {
                        locked.remove(device.getId());
                    }
                }
            }
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
        }

        return result;
    }
}
