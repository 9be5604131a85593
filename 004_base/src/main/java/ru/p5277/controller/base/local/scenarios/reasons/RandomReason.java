package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.ELogType;

import java.security.SecureRandom;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class RandomReason extends SRReason {
    private int val1;
    private int val2;

    private int lastExec;

    private static final SecureRandom rnd = new SecureRandom();

    //------------------------------------------------------------------------------------------------------------------
    public RandomReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        val1 = 0;
        val2 = 0;
        lastExec = -1;

        try {
            String[] tmp = param.getValue().split("/");
            val1 = Integer.parseInt(tmp[0].trim());
            val2 = Integer.parseInt(tmp[1].trim());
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
        boolean result = false;

        int minute = l_calendar.get(Calendar.MINUTE);

        // At most one draw per minute, succeeding with chance val1/val2
        if (lastExec != minute && 0 < val2) {
            lastExec = minute;

            int val = rnd.nextInt(val2);

            if (val < val1) {
                l_log_sb.append("val1:").append(val1).append(", val2:").append(val2).append(", val:").append(val);
                result = true;
            }
        }

        return result;
    }
}
