/*
 * Carries one device type of the project's dictionary (ID, an optional NAME and a PNP flag) and
 * reads it from and writes it to a tree.
 */
package ru.p5277.controller.base.database;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// Device type of the project's dictionary (Device TYPE_ID)
public class DeviceType
{
    private final int id;
    private final String name;
    private final boolean pnp;

    public DeviceType(wObject l_wobj)
    {
        id = l_wobj.get(wDict.ID).getInteger();
        name = l_wobj.contains(wDict.NAME) ? l_wobj.get(wDict.NAME).getString() : null;
        // An absent PNP and a null PNP both give false; get_wobjs writes the flag back as a
        // number.
        pnp = l_wobj.contains(wDict.PNP) && Boolean.TRUE.equals(l_wobj.get(wDict.PNP).getBoolean());
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        // NAME is written even when it was absent on read and so is null.
        result.add(new wString(wDict.NAME, name));
        result.add(new wNumber(wDict.PNP, pnp));
        return result;
    }

    public int get_id()
    {
        return id;
    }

    // Plug-and-play: its devices are found by UID
    public boolean is_pnp()
    {
        return pnp;
    }
}
