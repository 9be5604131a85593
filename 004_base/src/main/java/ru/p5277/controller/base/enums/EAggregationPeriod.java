/*
 * Maps aggregation period ids 0 to 10 to constants through a table built at class load. fromInt
 * returns BY_LOCATION (0) for any id outside the table, so -1 or 11 both mean by location.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Aggregation period of a device's data (ids as calnera.EInterrogatePeriod)
public enum EAggregationPeriod
{
    BY_LOCATION(0),
    PER_MINUTE(1),
    PER_5_MINUTE(2),
    PER_10_MINUTE(3),
    PER_15_MINUTE(4),
    PER_HALF_HOUR(5),
    PER_HOUR(6),
    PER_3_HOURS(7),
    PER_6_HOUR(8),
    PER_12_HOUR(9),
    PER_DAY(10);

    private static final HashMap<Integer, EAggregationPeriod> ids = new HashMap<>();
    static
    {
        for(EAggregationPeriod period : values())
            ids.put(period.id, period);
    }

    private final int id;

    EAggregationPeriod(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    public static EAggregationPeriod fromInt(int l_id)
    {
        EAggregationPeriod result = ids.get(l_id);
        return null == result ? BY_LOCATION : result;
    }
}
