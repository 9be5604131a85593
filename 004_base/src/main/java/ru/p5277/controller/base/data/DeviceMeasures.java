/*
 * Bundles one device's id, UID, data timestamp and its measures keyed by integer ids, all set once
 * in the constructor. get_measures returns the stored map itself, so a caller that changes it
 * changes what this object reports.
 */
package ru.p5277.controller.base.data;

import java.util.HashMap;

// A device's measures as a scenario saw them, with the time of their data
public class DeviceMeasures
{
    private final long id;
    private final String uid;
    private final long timestamp;
    private final HashMap<Integer, Object> measures;

    public DeviceMeasures(long l_id, String l_uid, long l_timestamp, HashMap<Integer, Object> l_measures)
    {
        id = l_id;
        uid = l_uid;
        timestamp = l_timestamp;
        measures = l_measures;
    }

    public long get_id()
    {
        return id;
    }

    public String get_uid()
    {
        return uid;
    }

    public long get_timestamp()
    {
        return timestamp;
    }

    public HashMap<Integer, Object> get_measures()
    {
        return measures;
    }
}
