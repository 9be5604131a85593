package ru.p5277.controller.base.local.scenarios.informs;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

// Inform to a group of users: the server resolves the recipients from the param
public class GroupInform extends SRInform
{
    public GroupInform(c5277_instance l_root_inst, ScenarioParam l_param) throws Exception
    {
        super(l_root_inst, l_param);
    }
}
