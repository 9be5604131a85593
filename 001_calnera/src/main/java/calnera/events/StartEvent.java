/*
 * Log event marking a start, with only the base event fields.
 */
package calnera.events;

public class StartEvent extends Event
{
    public StartEvent (int l_record_id, long l_timestamp, boolean l_is_overflow)
    {
        super(l_record_id, l_timestamp, l_is_overflow);
    }
}
