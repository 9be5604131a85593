/*
 * Base of the log events: a record's position in the log, its timestamp and whether it reports log
 * overflow; subclasses add their own fields and extend toString.
 */
package calnera.events;

public class Event
{
    protected int record_id; // номер события по порядку в логе
    protected long timestamp; // временная метка
    protected boolean is_ovwerflow; // true=событие содержит ошибку переполнения лога

    public Event (int l_record_id, long l_timestamp, boolean l_is_overflow)
    {
        record_id = l_record_id;
        timestamp = l_timestamp;
        is_ovwerflow = l_is_overflow;
    }

    public int get_record_id()
    {
        return record_id;
    }

    public long get_timestamp()
    {
        return timestamp;
    }

    public boolean is_overflow()
    {
        return is_ovwerflow;
    }

    public String toString()
    {
        // Uses the runtime class name, e.g. a StartEvent for record 7 at 1000 with overflow prints
        // StartEvent, rec_id:7, timestamp:1000[OVF].
        return getClass().getSimpleName() + ", rec_id:" + Integer.toString(record_id) + ", timestamp:" + Long.toString(timestamp) + (is_ovwerflow ? "[OVF]" : "");
    }
}
