package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;

// An item of the project (or of the scenarios block) with its ID
public abstract class ProjectItem<T>
{
    protected c5277_instance root_inst;
    protected Project project;
    protected long id;

    public ProjectItem(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        root_inst = l_root_inst;
        project = l_project;
        id = l_wobj.get(wDict.ID).getLong();
    }

    public long getId()
    {
        return id;
    }

    public abstract wObject get_wobjs() throws Exception;

    // this - the new item; true when it matches l_old (null: false), then l_old takes this one's cosmetic fields
    public abstract boolean equals(ProjectItem l_old) throws Exception;

    public void disable()
    {
    }
}
