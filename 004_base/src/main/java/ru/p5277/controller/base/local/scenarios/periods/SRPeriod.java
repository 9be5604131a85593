/*
 * Base for scenario time periods: get builds simple, crontab or at-time periods from the param
 * type and lets a ParseException reach the caller. For any other type it logs and returns null.
 * Subclasses decide is_allowed for a given calendar time.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRPeriod extends ScenarioRule
{
    public SRPeriod(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    // A period that cannot be parsed rejects the scenario rather than let it run at any time
    public static SRPeriod get(c5277_instance l_root_inst, ScenarioParam l_sp) throws ParseException
    {
        switch (l_sp.get_type())
        {
            case SIMPLE_PERIOD:
                return new SimplePeriod(l_root_inst, l_sp);
            case CRONTAB_PERIOD:
                return new CrontabPeriod(l_root_inst, l_sp);
            case AT_TIME_PERIOD:
                return new AtTimePeriod(l_root_inst, l_sp);
        }

        // An unknown type is only logged, not thrown, so a null return is distinct from a parse
        // failure.
        l_root_inst.log("Unsupported period type:" + l_sp.toString());
        return null;
    }

    public abstract boolean is_allowed(Calendar l_calendar);

    @Override
    public void reset()
    {
    }
}
