/*
 * Fires at random with chance numerator/denominator, with the parameter written as "n/d", drawing
 * at most once per calendar minute. The draw uses a shared SecureRandom, and the last minute drawn
 * is kept per instance.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.ELogType;

import java.security.SecureRandom;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class RandomReason extends SRReason {
    private int numerator;
    private int denominator;

    private int lastExec;

    private static final SecureRandom rnd = new SecureRandom();

    //------------------------------------------------------------------------------------------------------------------
    public RandomReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        numerator = 0;
        denominator = 0;
        // -1 matches no minute, so the first call always draws.
        lastExec = -1;

        try {
            String[] tmp = param.getValue().split("/");
            numerator = Integer.parseInt(tmp[0].trim());
            denominator = Integer.parseInt(tmp[1].trim());
        } catch (Exception ex) {
            // On a parse failure denominator is left at 0, so checkState never draws.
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

        int minute = l_calendar.get(Calendar.MINUTE);

        // At most one draw per minute, succeeding with chance numerator/denominator
        if (lastExec != minute && 0 < denominator) {
            lastExec = minute;

            // nextInt gives 0 to denominator-1. With "1/4", only 0 succeeds, a one in four chance;
            // a numerator at or above the denominator always succeeds.
            int val = rnd.nextInt(denominator);

            if (val < numerator) {
                // The draw is logged only when it succeeds.
                l_log_sb.append("val1:").append(numerator).append(", val2:").append(denominator).append(", val:").append(val);
                result = true;
            }
        }

        return result;
    }
}
