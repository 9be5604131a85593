/*
 * Allows a scenario only during one clock minute each day, given as "hh:mm" in the parameter.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class AtTimePeriod extends SRPeriod
{
    // declarations
    private static final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");

    // runtime vars
    private int hh;
    private int mm;

    // ctor
    public AtTimePeriod( c5277_instance l_root_inst, ScenarioParam l_param ) throws ParseException
    {
        super(l_root_inst, l_param);

        // pre-parse passed string
        String[] tmp = l_param.getValue().split(":");

        // For example, "07:05" gives hh 7 and mm 5. The hour is compared with HOUR_OF_DAY, so
        // afternoon times are written as 13 to 23.
        this.hh = Integer.parseInt(tmp[0]);
        this.mm = Integer.parseInt(tmp[1]);
    }

    public boolean validate(ScenarioParam l_param)
    {
        boolean valid = true;
        return valid;
    }

    @Override
    public boolean is_allowed( Calendar l_calendar )
    {
        // This is true for every check within that minute, so a scenario checked several times in
        // the minute passes each time.
        return ((l_calendar.get(Calendar.HOUR_OF_DAY) == this.hh) && (l_calendar.get(Calendar.MINUTE) == this.mm));
    }
}
