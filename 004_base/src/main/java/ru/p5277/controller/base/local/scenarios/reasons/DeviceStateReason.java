/*
 * Checks each project device on every call and fires when any device restarted, had its data go
 * stale beyond ttl, or recovered from that. The parameter holds sign letters and ttl in minutes,
 * separated by a comma. locked maps a device id to the last time its data was seen stale, and
 * started maps it to its last known start timestamp. checkState returns null when ttl is zero;
 * otherwise it returns true if any enabled event matched for any device, else false.
 */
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
    private Map<Long, Long> started;

    //------------------------------------------------------------------------------------------------------------------
    public DeviceStateReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
        super(l_root_inst, l_param);
        locked = new HashMap<Long, Long>();
        started = new HashMap<Long, Long>();

        try {
            String[] tmp = param.getValue().split(",");

            online = tmp[0].contains(ONLINE_SIGN);
            offline = tmp[0].contains(OFFLINE_SIGN);
            restart = tmp[0].contains(RESTART_SIGN);
            // For "F,10" only offline is set and ttl becomes 600000 ms. If parsing fails, ttl
            // stays 0 and the whole check is off.
            ttl = Integer.parseInt(tmp[1]) * 60 * 1000L;
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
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
            // A zero ttl yields null rather than false.
            if (0 != ttl) {
                result = false;

                for (Device device : root_inst.getConfig().getProject().get_devices().values()) {
                    Datashot shot = device.get_datashot();

                    // Devices without a datashot are skipped, so their start timestamps are not
                    // tracked either.
                    if (null == shot) {
                        continue;
                    }

                    Long lockTimestamp = locked.get(device.getId());
                    long curTimestamp = root_inst.get_current_time();
                    // A device's new start after a known one is its restart
                    Long startTimestamp = started.put(device.getId(), device.getStartTimestamp());

                    // startTimestamp is the previous value returned by put, compared with the
                    // value just stored. A null or zero previous value means no start was known
                    // yet, so the first sighting is not a restart.
                    if (restart && null != startTimestamp && 0 != startTimestamp && !startTimestamp.equals(started.get(device.getId()))) {
                        result = true;
                    }

                    // Offline when its data is older than ttl, online again when the data has been fresh for PERIOD
                    if (0 != shot.getLastDataTimestamp() && (curTimestamp - shot.getLastDataTimestamp() > ttl)) {
                        // Only the first stale sighting fires, while no lock exists yet.
                        if (offline && null == lockTimestamp) {
                            result = true;
                        }

                        // The lock time is refreshed on every stale call, so PERIOD counts from
                        // the last stale sighting.
                        locked.put(device.getId(), curTimestamp);
                    } else if ((null != lockTimestamp) && (curTimestamp - lockTimestamp > PERIOD)) {
                        // For example, once fresh data arrives and more than 30000 ms have passed
                        // since the lock was last refreshed, the lock is dropped and, if enabled,
                        // the device reports online.
                        locked.remove(device.getId());
                        if (online) {
                            result = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
        }

        return result;
    }
}
