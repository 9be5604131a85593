/*
 * Parses the IFACE object of a device or gateway into an interface type, an optional number and a
 * map of param type ids to values, and writes the same shape back. equals compares all three
 * parts, so two infos that differ only in one param value are different.
 */
package ru.p5277.controller.base.local;

import calnera.enums.EInterfaceType;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// How a device or gateway is reached on its owner interface: type, number and params (EParamType id -> value)
public class InterfaceInfo
{
    private final EInterfaceType type;
    private final Integer num;
    private final HashMap<Integer, String> params = new HashMap<>();

    public InterfaceInfo(wObject l_wobj)
    {
        type = EInterfaceType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        // NUM is optional; a missing one stays null, and equals treats two nulls as matching.
        num = l_wobj.contains(wDict.NUM) ? l_wobj.get(wDict.NUM).getInteger() : null;
        if(l_wobj.contains(wDict.PARAMS))
        {
            // A repeated TYPE_ID keeps the last value read.
            for(wObject w_item : l_wobj.get(wDict.PARAMS).getItems())
                params.put(w_item.get(wDict.TYPE_ID).getInteger(), w_item.get(wDict.VALUE).getString());
        }
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject(wDict.IFACE);
        result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        result.add(new wNumber(wDict.NUM, num));
        wArray w_params = new wArray(wDict.PARAMS);
        // Iterates in HashMap order, so the output PARAMS order can differ from the input order.
        for(Integer type_id : params.keySet())
        {
            wObject w_param = new wObject();
            w_param.add(new wNumber(wDict.TYPE_ID, type_id));
            w_param.add(new wString(wDict.VALUE, params.get(type_id)));
            w_params.add(w_param);
        }
        result.add(w_params);
        return result;
    }

    public EInterfaceType get_type()
    {
        return type;
    }

    public Integer get_num()
    {
        return num;
    }

    public HashMap<Integer, String> get_params_map()
    {
        return params;
    }

    /**
     * An overload rather than an override of Object.equals, so hash-based collections do not use
     * it.
     */
    public boolean equals(InterfaceInfo l_other)
    {
        return (null != l_other) && (type == l_other.get_type()) && ((null == num) ? (null == l_other.get_num()) : num.equals(l_other.get_num())) &&
                params.equals(l_other.get_params_map());
    }

    @Override
    public String toString()
    {
        return type + (null == num ? "" : "#" + num) + params;
    }
}
