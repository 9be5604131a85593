/*
 * Base for scenario triggers: get maps the common trigger type to CommonTrigger and logs and
 * returns null for any other type. No reset is defined here, so each trigger must supply its own.
 */
package ru.p5277.controller.base.local.scenarios.triggers;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRTrigger extends ScenarioRule
{
    public SRTrigger(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    public static SRTrigger get(c5277_instance l_root_inst, ScenarioParam l_sp)
    {
        switch (l_sp.get_type())
        {
            case COMMON_TRIGGER:
                return new CommonTrigger(l_root_inst, l_sp);
        }

        l_root_inst.log("Unsupported trigger type:" + l_sp.toString());
        return null;
    }
}
