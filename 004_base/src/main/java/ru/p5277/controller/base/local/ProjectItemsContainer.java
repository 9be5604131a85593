package ru.p5277.controller.base.local;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.p5277.controller.base.c5277_instance;

// Project items by id
public class ProjectItemsContainer<T extends ProjectItem> extends ConcurrentHashMap<Long, T>
{
    public ProjectItemsContainer(c5277_instance l_root_inst)
    {
        super();
    }

    // Same ids and every new item equals its old one (see ProjectItem.equals)
    public boolean equals(ProjectItemsContainer<T> l_old) throws Exception
    {
        if((null == l_old) || (size() != l_old.size()))
            return false;

        for(Map.Entry<Long, T> entry : entrySet())
        {
            if(!entry.getValue().equals((ProjectItem)l_old.get(entry.getKey())))
                return false;
        }
        return true;
    }
}
