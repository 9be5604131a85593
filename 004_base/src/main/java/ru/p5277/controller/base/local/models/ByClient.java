package ru.p5277.controller.base.local.models;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;
import ru.pp.w5277c.wprot.wObject;

// Controller embedded in a client (BY_CLIENT): no ports of its own, data go to the client's InformEventHandler
public class ByClient extends Controller
{
    public ByClient(c5277_instance l_inst, wObject l_wobj)
    {
        super(l_inst, l_wobj);
    }
}
