package ru.p5277.controller.base.local.scenarios.informs;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

// Inform to every user of the location: the server resolves the recipients from the param
public class EverybodyInform extends SRInform
{
    public EverybodyInform(c5277_instance l_root_inst, ScenarioParam l_param) throws Exception
    {
        super(l_root_inst, l_param);
    }
}
