package ru.p5277.controller.base.local.scenarios;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

// A scenario rule built from its param (the param may be null, as for IntExecReason)
public abstract class ScenarioRule
{
    protected c5277_instance root_inst;
    protected ScenarioParam param;

    public ScenarioRule(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        root_inst = l_root_inst;
        param = l_param;
    }

    public ScenarioParam get_param()
    {
        return param;
    }

    // Drops the rule's state
    public abstract void reset();

    @Override
    public String toString()
    {
        return (null == param) ? getClass().getSimpleName() : param.toString();
    }
}
