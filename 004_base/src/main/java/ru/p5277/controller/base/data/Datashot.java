/*
 * Holds one snapshot of a device's state: current measures keyed by integer type id, queued
 * archive and event records, the network status and the time that status was set. Callers fill it
 * through set_network_status and the add methods, then read it back as a map via get_full_measures
 * or as a wObject tree via get_wobj. The informed and empty flags are one-way and are never
 * cleared here.
 */
package ru.p5277.controller.base.data;

import calnera.enums.EMeasureType;
import calnera.enums.ENetworkStatus;
import calnera.events.ArchEvent;
import calnera.events.EventEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Datashot extends RepeateCounter {
   
    private c5277_instance inst=null;
    /**
     * Updated only when the status is set to OK, so it keeps the time of the last successful read
     * while failures keep moving timestamp.
     */
    private long last_data_timestamp=0;
    private final AtomicLong timestamp=new AtomicLong(0);
    private ENetworkStatus network_status=ENetworkStatus.READY;
    /**
     * The high byte of a key can carry an extra index on top of the measure type (see toString).
     */
    private HashMap<Integer,Object> measures=new HashMap<>();
    private LinkedList<ArchEvent> arch_measures=new LinkedList<>();
    private LinkedList<EventEvent> event_measures=new LinkedList<>();
    private boolean informed=false;
    private boolean empty=false;
    
    public Datashot(c5277_instance l_inst) {
        inst=l_inst;
    }

    public void set_network_status(ENetworkStatus l_network_status) {
        network_status=l_network_status;
        // Both times come from the instance clock; a non-OK status leaves last_data_timestamp at
        // the previous OK time, which ExpirationChecker compares against its cutoff.
        if (ENetworkStatus.OK==network_status) last_data_timestamp=inst.get_current_time();
        timestamp.set(inst.get_current_time());
        network_status=l_network_status;
    }
    
    public ENetworkStatus get_network_status() {
        return network_status;
    }

    /**
     * Returns the live map, so changes made by the caller alter this snapshot.
     */
    public HashMap<Integer,Object> get_measures() {
        return measures;
    }
    
    public HashMap<Integer,Object> get_full_measures() {
        // Copying first keeps the two synthetic entries out of measures; if measures already holds
        // either key, the copy's value is overwritten.
        HashMap<Integer,Object> result=new HashMap<>(measures);
        result.put(EIntMeasureType.SHOT_TIMESTAMP.get_id(),timestamp.longValue());
        result.put(EIntMeasureType.NETWORK_STATUS.get_id(),network_status.get_id());
        return result;
    }
    
    public void add_arch_measures(ArchEvent l_event) {
        arch_measures.add(l_event);
    }
    
    public void add_event(EventEvent l_event) {
        event_measures.add(l_event);
    }
    
    /**
     * Appends three arrays to l_jdevice: measures, archive measures and events. Each value is
     * written as its toString text, or null when the stored value is null, and items follow
     * HashMap key order.
     */
    public void get_wobj(wObject l_jdevice) throws UnsupportedEncodingException {
        wArray jmeasures=new wArray(wDict.MEASURES);
        wObject w_item=new wObject();
        // Timestamp and status are emitted even when the measure values below are withheld.
        w_item.add(new wNumber(wDict.TYPE_ID,EIntMeasureType.SHOT_TIMESTAMP.get_id()));
        w_item.add(new wNumber(wDict.VALUE,timestamp.get()));
        jmeasures.add(w_item);
        w_item=new wObject();
        w_item.add(new wNumber(wDict.TYPE_ID,EIntMeasureType.NETWORK_STATUS.get_id()));
        w_item.add(new wNumber(wDict.VALUE,network_status.get_id()));
        jmeasures.add(w_item);
        // Values are sent only for an OK status, so a failed read reports just timestamp and
        // status.
        if (ENetworkStatus.OK.get_id()==network_status.get_id()) {
            for (Integer measure_id:measures.keySet()) {
                w_item=new wObject();
                w_item.add(new wNumber(wDict.TYPE_ID,measure_id));
                Object measure=measures.get(measure_id);
                w_item.add(new wString(wDict.VALUE,(null==measure)?null:measure.toString()));
                jmeasures.add(w_item);
            }
        }
        l_jdevice.add(jmeasures);
        wArray w_arch_measures=new wArray(wDict.ARCH_MEASURES);
        for (ArchEvent event:arch_measures) {
            wObject w_arch_measure=new wObject();
            w_arch_measure.add(new wNumber(wDict.TIMESTAMP,event.get_timestamp()));
            w_arch_measure.add(new wNumber(wDict.IS_OVERFLOW,event.is_overflow()));
            wArray w_items=new wArray(wDict.ITEMS);
            for (Integer measure_id:event.get_measures().keySet()) {
                // Archive items are named ITEM objects, unlike the unnamed objects in the measures
                // array.
                w_item=new wObject(wDict.ITEM);
                w_item.add(new wNumber(wDict.TYPE_ID,measure_id));
                Object measure=event.get_measures().get(measure_id);
                w_item.add(new wString(wDict.VALUE,(null==measure)?null:measure.toString()));
                w_items.add(w_item);
            }
            w_arch_measure.add(w_items);
            w_arch_measures.add(w_arch_measure);
        }
        l_jdevice.add(w_arch_measures);
        wArray w_events=new wArray(wDict.EVENTS);
        for (EventEvent event:event_measures) {
            wObject w_event=new wObject(); 
            w_event.add(new wNumber(wDict.TIMESTAMP,event.get_timestamp()));
            w_event.add(new wNumber(wDict.IS_OVERFLOW,event.is_overflow()));
            wArray w_items=new wArray(wDict.ITEMS);
            for (Integer measure_id:event.get_measures().keySet()) {
                w_item=new wObject(wDict.ITEM);
                w_item.add(new wNumber(wDict.TYPE_ID,measure_id));
                Object measure=event.get_measures().get(measure_id);
                w_item.add(new wString(wDict.VALUE,(null==measure)?null:measure.toString()));
                w_items.add(w_item);
            }
            w_event.add(w_items);
            w_events.add(w_event);
        }
        l_jdevice.add(w_events);
    }
    
    public boolean is_informed() {
        return informed;
    }
    public void set_informed() {
        informed=true;
    }
    
    public boolean is_empty() {
        return empty;
    }
    public void set_empty() {
        empty=true;
    }

    public long get_timestamp() {
        return timestamp.get();
    }

    public long getLastDataTimestamp() {
        return last_data_timestamp;
    }
    
    @Override
    public String toString() {
        StringBuilder result=new StringBuilder();
        for(Integer measure_type_id:measures.keySet()) {
            result.append(" [");
            // The low 24 bits name the measure type and the high byte is an optional index: id
            // 0x01000005 prints as [5.1], id 5 as [5].
            result.append(Integer.toString(measure_type_id&0xffffff));
            if (0!=measure_type_id>>24) {
                result.append(".");
                result.append(measure_type_id>>24);
            }
            result.append("]");
            result.append(EMeasureType.fromInt(measure_type_id&0xffffff).toString());
            result.append("=");
            Object measure=measures.get(measure_type_id);
            result.append((null==measure)?"null":measure.toString());
            result.append(",");
        }
        // Drops the trailing comma; with no measures the result is an empty string.
        if (0!=result.length()) result=result.deleteCharAt(result.length()-1);
        return result.toString();
    }

}
