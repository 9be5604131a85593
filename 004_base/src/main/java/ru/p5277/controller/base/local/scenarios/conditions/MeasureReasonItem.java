/*
 * Parses one comparison of a measure condition and evaluates it against a device's measures,
 * keeping the value it saw last between calls. check reads the measure by measure_id and detects a
 * change against the previous call. It then compares the number, the age in milliseconds or the
 * string form, using the operator with any age prefix stripped. reset clears the remembered value,
 * so the next check cannot report a change.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import calnera.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.data.DeviceMeasures;

// One comparison of a MeasureCondition: "<mid, hex>,<device id>,<measure type>[.<channel>],<operator>,<value>"
// operators: = != > >= < <= (measure against value), ~ (the measure changed: an event),
// age> age< ... (seconds since the measure's timestamp value, against value: compared on every cycle)
public class MeasureReasonItem
{
    public static final String CHANGED = "~";
    public static final String AGE = "age";
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", ">", ">=", "<", "<=");

    private final int mid;
    private final long device_id;
    private final int measure_id;
    private final String operator;
    private final String value;
    private final Double number;

    private Object last_value = null;
    private boolean checked = false;

    public MeasureReasonItem(String l_item)
    {
        // The limit of 5 keeps commas inside the value, so "0A,12,3,=,a,b" compares against "a,b".
        String[] parts = l_item.split(",", 5);
        mid = Integer.parseInt(parts[0].trim(), 16);
        device_id = Long.parseLong(parts[1].trim());
        String[] measure = parts[2].trim().split("\\.");
        // The channel is packed into the top byte: "3.2" gives 3 | 2<<24 = 33554435, which
        // toString splits apart again.
        measure_id = Integer.parseInt(measure[0]) | ((1 < measure.length) ? Integer.parseInt(measure[1]) << 24 : 0);
        operator = parts[3].trim();
        value = (4 < parts.length) ? parts[4].trim() : "";
        number = to_number(value);

        // For age operators the rest after "age" must be a known comparison, so "age>" passes and
        // "age~" is rejected.
        if (!CHANGED.equals(operator) && !OPERATORS.contains(get_comparison()))
            throw new IllegalArgumentException("Unsupported operator:" + l_item);
    }

    // Compares the device's current measure with the value; remembers it as the last value
    public boolean check(long l_exec_timestamp, DeviceMeasures l_dm, AtomicBoolean l_is_event)
    {
        Object current = (null == l_dm || null == l_dm.get_measures()) ? null : l_dm.get_measures().get(measure_id);
        // The first check after construction or reset never counts as a change; deepEquals
        // compares byte-array measures by content.
        boolean changed = checked && !Objects.deepEquals(last_value, current);
        checked = true;
        last_value = current;

        if (CHANGED.equals(operator))
        {
            if (changed)
                l_is_event.set(true);
            return changed;
        }
        if (null == current)
            return false;

        Double measure = to_number(current);
        int cmp;
        // Numbers are compared only when both sides parse. Otherwise the current value's string is
        // compared lexicographically with the text, so "10" sorts below "9".
        if (is_time_comparing())
        {
            if (null == measure || null == number)
                return false;
            // The measure is taken as a millisecond timestamp and the value as seconds: age>60
            // holds once more than 60000 ms separate it from the execution time.
            cmp = Double.compare(l_exec_timestamp - measure, number * 1000);
        }
        else if (null != measure && null != number)
            cmp = Double.compare(measure, number);
        else
            cmp = get_last_value_str().compareTo(value);

        switch (get_comparison())
        {
            case "=":  return 0 == cmp;
            case "!=": return 0 != cmp;
            case ">":  return 0 < cmp;
            case ">=": return 0 <= cmp;
            case "<":  return 0 > cmp;
            // The default case handles <=, the only other comparison the constructor accepts.
            default:   return 0 >= cmp;
        }
    }

    /**
     * Booleans and the words true or false, in any case, become 1 and 0, so "=,true" matches a
     * Boolean measure; text that cannot be parsed gives null.
     */
    static Double to_number(Object l_value)
    {
        if (l_value instanceof Boolean)
            return ((Boolean) l_value) ? 1d : 0d;
        String str = String.valueOf(l_value).trim();
        if ("true".equalsIgnoreCase(str))
            return 1d;
        if ("false".equalsIgnoreCase(str))
            return 0d;
        try
        {
            return Double.valueOf(str);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    private String get_comparison()
    {
        return is_time_comparing() ? operator.substring(AGE.length()) : operator;
    }

    public boolean is_time_comparing()
    {
        return operator.startsWith(AGE);
    }

    public void reset()
    {
        last_value = null;
        checked = false;
    }

    public int get_mid()
    {
        return mid;
    }

    public long get_device_id()
    {
        return device_id;
    }

    public String get_last_value_str()
    {
        if (null == last_value)
            return null;
        // Byte-array measures are rendered as hex, so they can be logged and substituted into
        // command text.
        return (last_value instanceof byte[]) ? Utils.printHexBinary((byte[]) last_value) : last_value.toString();
    }

    @Override
    public String toString()
    {
        return "ID" + String.format("%02X", mid) + "[" + device_id + ":" + (measure_id & 0xffffff)
               + ((0 != measure_id >> 24) ? "." + (measure_id >> 24) : "") + "]" + operator + value;
    }
}
