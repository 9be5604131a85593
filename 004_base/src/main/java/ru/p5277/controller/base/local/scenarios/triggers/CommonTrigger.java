package ru.p5277.controller.base.local.scenarios.triggers;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

// Edge trigger: one run per rise of the scenario's result
public class CommonTrigger extends SRTrigger
{
    private boolean fired = false;

    public CommonTrigger(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    // true: the run starts (informs and controls); null: nothing to do; false: the run ended (informs stop)
    public synchronized Boolean is_allowed(long l_exec_timestamp, Boolean l_need_execute)
    {
        if (null == l_need_execute || l_need_execute == fired)
            return null;

        fired = l_need_execute;
        return fired;
    }

    // Re-arms the trigger: the next true runs the scenario again
    @Override
    public synchronized void reset()
    {
        fired = false;
    }
}
