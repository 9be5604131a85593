/*
 * Log event for an action: keeps the base record id, timestamp and overflow flag, adds an action
 * type, and holds a measures map that starts empty.
 */
package calnera.events;

import calnera.enums.EActionEventType;

import java.util.HashMap;

public class ActionEvent extends Event
{
    private EActionEventType type;
    private HashMap<Integer, Object> measures;

    public ActionEvent (int l_record_id, long l_timestamp, EActionEventType l_type, boolean l_is_overflow)
    {
        super(l_record_id, l_timestamp, l_is_overflow);

        type = l_type;
        measures = new HashMap <Integer, Object>();
    }

    public EActionEventType getType()
    {
        return type;
    }

    /**
     * Returns the live map, so callers add measures to this event in place.
     */
    public HashMap <Integer, Object> getMeasures()
    {
        return measures;
    }

    public String toString()
    {
        return super.toString() + ", type:" + type.toString();
    }
}
