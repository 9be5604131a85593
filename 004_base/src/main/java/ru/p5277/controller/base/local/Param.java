/*
 * Represents one typed param of a device, gateway or service: an id, a type id and a string value
 * read from a wObject. parse builds the container from a PARAMS array, and equals lets a reloaded
 * project tell whether a param changed.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A param of a device, gateway or service (calnera.EParamType id and value)
public class Param extends ProjectItem<Param>
{
    private final int type_id;
    private final String value;

    public Param(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        super(l_root_inst, l_project, l_wobj);

        type_id = l_wobj.get(wDict.TYPE_ID).getInteger();
        // VALUE may be null; equals handles the null, and get_wobjs passes it on as is.
        value = l_wobj.get(wDict.VALUE).getString();
    }

    // The PARAMS array of l_wobj (absent: none)
    public static ProjectItemsContainer<Param> parse(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        ProjectItemsContainer<Param> result = new ProjectItemsContainer<>(l_root_inst);

        if(l_wobj.contains(wDict.PARAMS))
        {
            for(wObject w_item : l_wobj.get(wDict.PARAMS).getItems())
            {
                Param item = new Param(l_root_inst, l_project, w_item);
                // Keyed by the param's own ID, so params sharing an ID keep only the last one.
                result.put(item.getId(), item);
            }
        }
        return result;
    }

    @Override
    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.TYPE_ID, type_id));
        result.add(new wString(wDict.VALUE, value));
        return result;
    }

    @Override
    public boolean equals(ProjectItem l_old)
    {
        if(!(l_old instanceof Param))
            return false;

        Param old = (Param)l_old;
        // The id is not compared here, because ProjectItemsContainer.equals already pairs items by
        // id; a null value matches only a null value.
        return (type_id == old.get_type_id()) && ((null == value) ? (null == old.get_value()) : value.equals(old.get_value()));
    }

    public int get_type_id()
    {
        return type_id;
    }

    public String get_value()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "[" + type_id + "]:" + value;
    }
}
