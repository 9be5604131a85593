package ru.p5277.controller.base.local.models;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;
import ru.pp.w5277c.wprot.wObject;

// The controller run in the cloud: no ports of its own
public class Cloud extends Controller
{
    public Cloud(c5277_instance l_inst, wObject l_wobj)
    {
        super(l_inst, l_wobj);
    }
}
