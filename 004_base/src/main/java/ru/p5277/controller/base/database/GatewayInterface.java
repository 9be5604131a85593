/*
 * Reads and writes one gateway port of the project's dictionary as a tree of ID and an optional
 * NUM.
 */
package ru.p5277.controller.base.database;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// A port of a gateway (project's dictionary, CommonDevice IFACE_ID of a device behind a gateway)
public class GatewayInterface
{
    private final long id;
    private final Integer num;

    public GatewayInterface(wObject l_wobj)
    {
        id = l_wobj.get(wDict.ID).getLong();
        // Without NUM the number is null, and get_wobjs still writes a NUM entry for it.
        num = l_wobj.contains(wDict.NUM) ? l_wobj.get(wDict.NUM).getInteger() : null;
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.NUM, num));
        return result;
    }

    public long get_id()
    {
        return id;
    }

    public Integer get_num()
    {
        return num;
    }
}
