/*
 * Turns a schedule string into a time window, a weekday mask and sets of allowed days, months and
 * years, then tests a Calendar against them. The constructor splits the value on whitespace into
 * five fields and fills the fields, using parse for the last three. is_allowed checks weekday,
 * time of day, day of month, month and year in that order, and logs a rejection when scenario
 * logging is on.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

// 12:22-13:20 1111111 *-3,5,6-10,12,14-15 *-3,5-6,9-12 2010-2015,2016,2018-2019
public class CrontabPeriod extends SRPeriod
{
    // runtime vars
    private int start_time;
    /**
     * start_time and end_time hold minutes since midnight, so "12:22-13:20" gives 742 and 800.
     */
    private int end_time;

    /**
     * Index 0 is Monday and index 6 is Sunday, matching the mapping in is_allowed.
     */
    private boolean[] dows = new boolean[7];

    private HashSet<Integer> days = new HashSet<>();
    /**
     * When a field is unlimited, its set is ignored by is_allowed.
     */
    private boolean days_unlimit = false;

    private HashSet<Integer> months = new HashSet<>();
    private boolean months_unlimit = false;

    private HashSet<Integer> years = new HashSet<>();
    private boolean years_unlimit = false;

    // ctor
    public CrontabPeriod( c5277_instance l_root_inst, ScenarioParam l_param ) throws ParseException
    {
        super(l_root_inst, l_param);

        // pre-parse passed string
        String[] parts = l_param.getValue().split("\\s");

        // 0
        String[] time_parts = parts[0].split("-");
        String[] hour_minute = time_parts[0].split(":");
        this.start_time = Integer.parseInt(hour_minute[0]) * 60 + Integer.parseInt(hour_minute[1]);
        hour_minute = time_parts[1].split(":");
        this.end_time = Integer.parseInt(hour_minute[0]) * 60 + Integer.parseInt(hour_minute[1]);

        // 1
        for(int dow_index=0;dow_index<7;dow_index++)
        {
            // The weekday field needs at least seven characters; any character other than '1'
            // disables that day.
            this.dows[dow_index] = ('1' == parts[1].charAt(dow_index));
        }

        // 2
        this.days_unlimit = parse(parts[2], this.days, 1, 31);

        // 3
        this.months_unlimit = parse(parts[3], this.months, 1, 12);

        // 4
        this.years_unlimit = parse(parts[4], this.years, 2018, 3000);
    }

    /**
     * Returns true if the whole field or any comma part is "*"; otherwise fills l_result. Ranges
     * are inclusive, and a "*" bound becomes l_min or l_max, so "*-3" with 1..31 adds 1, 2 and 3.
     * Values are not checked against l_min and l_max.
     */
    boolean parse( String l_str, HashSet<Integer> l_result, int l_min, int l_max )
    {
        boolean result = false;

        l_result.clear();

        if(!l_str.trim().equals("*"))
        {
            String[] parts = l_str.split(",");
            for(String part : parts)
            {
                if(part.contains("-"))
                {
                    String[] bounds = part.split("-");
                    int min = (bounds[0].trim().equals("*")) ? l_min : Integer.parseInt(bounds[0].trim());
                    int max = (bounds[1].trim().equals("*")) ? l_max : Integer.parseInt(bounds[1].trim());
                    for(int index=min;index<=max;index++)
                    {
                        l_result.add(index);
                    }
                }
                else if(part.trim().equals("*"))
                {
                    // Values added before this part stay in the set but are ignored once the
                    // result is true.
                    result = true;
                    break;
                }
                else
                {
                    l_result.add(Integer.parseInt(part.trim()));
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    public boolean validate(ScenarioParam l_param)
    {
        boolean valid = true;
        return valid;
    }

    @Override
    public boolean is_allowed( Calendar l_calendar )
    {
        boolean result = false;

        // 1. day of week
        int dow = l_calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday, which is moved to 7;
        // Monday becomes 1 and reads dows[0].
        if(0 == dow) dow = 7;
        if(this.dows[dow-1])
        {
            // 2. time
            int time = l_calendar.get(Calendar.HOUR_OF_DAY) * 60 + l_calendar.get(Calendar.MINUTE);
            // The second branch handles a window that crosses midnight: with 22:00-02:00 (1320 and
            // 120), 01:00 (60) passes because it is at most 120. Both ends are inclusive.
            if(((this.start_time <= this.end_time) && (time >= this.start_time && time <= this.end_time)) ||
               ((this.start_time >  this.end_time) && ((time >= this.start_time) || (time <= this.end_time))))
            {
                // 3. day of month
                if(this.days_unlimit || this.days.contains(l_calendar.get(Calendar.DAY_OF_MONTH)))
                {
                    // 4. month
                    if(this.months_unlimit || this.months.contains(1+l_calendar.get(Calendar.MONTH)))
                    {
                        // 5. year
                        if(this.years_unlimit || this.years.contains(l_calendar.get(Calendar.YEAR)))
                        {
                            result = true;
                        }
                    }
                }
            }
        }

        // Only rejections are logged, never matches.
        if(this.root_inst.is_scenarios_logging() && !result)
        {
            this.root_inst.log("Out of period range");
        }

        return result;
    }
}
