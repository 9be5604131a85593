/*
 * Reads and writes one controller port of the project's dictionary as a tree of ID, TYPE_ID, NUM
 * and an optional UPT_IDS array. toString builds the port's printable key from its type and
 * number.
 */
package ru.p5277.controller.base.database;

import calnera.enums.EInterfaceType;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// A port of the controller (project's dictionary, CommonDevice IFACE_ID)
public class CntrInterface
{
    private final long id;
    private final EInterfaceType type;
    private final Integer num;
    private final int[] upt_ids; // param types whose values make the opened interface unique

    public CntrInterface(wObject l_wobj)
    {
        id = l_wobj.get(wDict.ID).getLong();
        type = EInterfaceType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        // NUM is optional. Null means a port without a number, and then toString has no "#n"
        // suffix.
        num = l_wobj.contains(wDict.NUM) ? l_wobj.get(wDict.NUM).getInteger() : null;
        if(l_wobj.contains(wDict.UPT_IDS))
        {
            // The array is sized from the item count, and each item is read as a plain integer.
            upt_ids = new int[l_wobj.get(wDict.UPT_IDS).getItems().size()];
            int index = 0;
            for(wObject w_item : l_wobj.get(wDict.UPT_IDS).getItems())
                upt_ids[index++] = w_item.getInteger();
        }
        else
            upt_ids = null;
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        // NUM is written even when it is null.
        result.add(new wNumber(wDict.NUM, num));
        if(null != upt_ids)
        {
            wArray w_upt_ids = new wArray(wDict.UPT_IDS);
            for(int upt_id : upt_ids)
                w_upt_ids.add(new wNumber(wDict.ID, upt_id));
            result.add(w_upt_ids);
        }
        return result;
    }

    public long get_id()
    {
        return id;
    }

    public EInterfaceType get_type()
    {
        return type;
    }

    public Integer get_num()
    {
        return num;
    }

    public int[] get_upt_ids()
    {
        return upt_ids;
    }

    // Prefix of the interrogator key, unique per port
    @Override
    public String toString()
    {
        // For example, a type named X with num 2 gives "X#2", and with no num just "X".
        return type.toString() + (null == num ? "" : "#" + num);
    }
}
