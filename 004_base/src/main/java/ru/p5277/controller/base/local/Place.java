/*
 * Holds a named place of a location, read from and written to a wObject as its id and name.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A room of a location (Device PLACE_ID)
public class Place extends ProjectItem<Place>
{
    private String name;

    public Place(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        super(l_root_inst, l_project, l_wobj);

        name = l_wobj.get(wDict.NAME).getString();
    }

    @Override
    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wString(wDict.NAME, name));
        return result;
    }

    @Override
    public boolean equals(ProjectItem l_old)
    {
        if(!(l_old instanceof Place))
            return false;

        ((Place)l_old).name = name;
        return true;
    }

    public String get_name()
    {
        return name;
    }
}
