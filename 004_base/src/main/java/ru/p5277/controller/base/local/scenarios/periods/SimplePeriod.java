/*
 * Allows a scenario only between two absolute moments, given as "HH:mm dd.MM.yyy" strings
 * separated by a dash. When scenario logging is on, it logs each check that falls outside.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class SimplePeriod extends SRPeriod
{
    // declarations
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyy");

    // runtime vars
    private Calendar start = Calendar.getInstance();
    private Calendar end = Calendar.getInstance();

    // ctor
    public SimplePeriod( c5277_instance l_root_inst, ScenarioParam l_param ) throws ParseException
    {
        super(l_root_inst, l_param);

        // pre-parse passed string
        String[] tmp = this.param.getValue().split("-");

        this.start.setTime(sdf.parse(tmp[0].trim()));
        this.end.setTime(sdf.parse(tmp[1].trim()));
    }

    public boolean validate(ScenarioParam l_param)
    {
        boolean valid = true;
        return valid;
    }

    @Override
    public boolean is_allowed( Calendar l_calendar )
    {
        // Both ends are inclusive: a moment equal to start or end is neither before nor after it,
        // so it is allowed.
        boolean result = !((l_calendar.before(start)) || (l_calendar.after(end)));
        if(this.root_inst.is_scenarios_logging() && !result)
        {
            this.root_inst.log("Out of period range");
        }
        return result;
    }
}
