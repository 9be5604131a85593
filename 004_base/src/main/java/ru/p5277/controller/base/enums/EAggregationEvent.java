/*
 * Maps an aggregation event id to a constant. DISABLED (0) is the only constant, so fromInt
 * returns DISABLED for every id.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Event that aggregates a device's data
public enum EAggregationEvent
{
    DISABLED(0);

    private static final HashMap<Integer, EAggregationEvent> ids = new HashMap<>();
    static
    {
        for(EAggregationEvent event : values())
            ids.put(event.id, event);
    }

    private final int id;

    EAggregationEvent(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    public static EAggregationEvent fromInt(int l_id)
    {
        EAggregationEvent result = ids.get(l_id);
        return null == result ? DISABLED : result;
    }
}
