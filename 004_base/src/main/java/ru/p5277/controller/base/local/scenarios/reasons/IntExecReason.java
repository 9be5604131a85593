/*
 * Reason type that accepts any parameter and never fires on its own, since checkState always
 * returns false, relying on its base for reset and JSON output.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class IntExecReason extends SRReason {

    public IntExecReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);
    }

    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;

        return valid;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        return false;
    }
}
