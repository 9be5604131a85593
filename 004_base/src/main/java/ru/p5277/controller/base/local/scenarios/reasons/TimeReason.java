/*
 * Fires at a time of day, and optionally at repeat intervals after it, from a parameter "HH:MM" or
 * "HH:MM/HH:MM". Times are held as minutes since midnight. lastExec stores the day of month plus
 * the minute, so each matching minute fires at most once.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class TimeReason extends SRReason {
    private static final int DAY = 24 * 60;
    private static final int HOUR = 60;

    private int start;
    private int repeat;
    private int lastExec;

    //------------------------------------------------------------------------------------------------------------------
    public TimeReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        lastExec = -1;

        try {
            String[] tmp = param.getValue().split("/");

            String time = tmp[0].trim();
            String rptTime = (tmp.length > 1 ? tmp[1].trim() : null);

            String[] parts = time.split(":");

            // "07:30" gives 7*60+30 = 450.
            start = Integer.parseInt(parts[0]) * HOUR + Integer.parseInt(parts[1]);

            if (null != rptTime && !rptTime.isEmpty()) {
                parts = rptTime.split(":");
                // "00:15" gives repeat 15, so with start 450 it fires at 450, 465, 480 and so on
                // until midnight. Without a repeat part, repeat stays 0 and only start matches.
                repeat = Integer.parseInt(parts[0]) * HOUR + Integer.parseInt(parts[1]);
            }
        } catch (Exception ex) {
            start = -1; // a malformed time never comes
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
        boolean result = false;

        int days = l_calendar.get(Calendar.DAY_OF_MONTH);
        int curTime = l_calendar.get(Calendar.HOUR_OF_DAY) * HOUR + l_calendar.get(Calendar.MINUTE);

        // Day 3 at 07:30 gives 3*1440+450 = 4770, so the same minute on another day differs.
        int total = days * DAY + curTime;

        // The first call only remembers the current minute
        if (-1 == lastExec) {
            // A first call that lands exactly on start therefore does not fire.
            lastExec = total;
        } else if (lastExec != total && (curTime == start || (0 != repeat && curTime >= start && 0 == (curTime - start) % repeat))) {
            // lastExec changes only when the reason fires, so later calls in the same firing
            // minute return false.
            lastExec = total;

            result = true;
        }

        return result;
    }
}
