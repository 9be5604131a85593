/*
 * Base for scenario external factors: get builds a BlockerFactor only for the blocker factor type
 * and otherwise logs the param and returns null. The reset inherited here does nothing.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SExternalFactor extends ScenarioRule
{
    public SExternalFactor(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    public static SExternalFactor get(c5277_instance l_root_inst, ScenarioParam l_sp)
    {
        switch (l_sp.get_type())
        {
            case BLOCKER_FACTOR:
                return new BlockerFactor(l_root_inst, l_sp);
        }

        // No scenario is passed to this factory, so the log names only the param.
        l_root_inst.log("Unsupported external factor type:" + l_sp.toString());
        return null;
    }

    @Override
    public void reset()
    {
    }
}
