/*
 * Log event holding measures under integer keys that pack measure type and channel together.
 */
package calnera.events;

import java.util.HashMap;

public class ArchEvent extends Event
{
    HashMap<Integer, Object> measures;

    public ArchEvent(int l_record_id, long l_timestamp, boolean l_is_overflow)
    {
        super(l_record_id, l_timestamp, l_is_overflow);

        measures = new HashMap <Integer, Object>();
    }

    public void add (int l_measure_type_id, int l_channel_num, Object l_value)
    {
        // Channel goes in bits 24 and up: type 5 on channel 2 gives 5 + 33554432 = 33554437, so
        // type ids must stay below 2^24 to keep the two parts apart.
        measures.put(l_measure_type_id + (l_channel_num << 24), l_value);
    }

    public HashMap <Integer, Object> get_measures()
    {
        return measures;
    }
}
