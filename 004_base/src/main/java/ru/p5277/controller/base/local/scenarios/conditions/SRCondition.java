/*
 * Base for scenario conditions: get builds a MeasureCondition only for the measure condition type
 * and logs and returns null for any other type, so callers must handle null.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRCondition extends ScenarioRule
{
    public SRCondition(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    public static SRCondition get(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_sp) throws Exception
    {
        switch (l_sp.get_type())
        {
            case MEASURE_CONDITION:
                return new MeasureCondition(l_root_inst, l_scenario, l_sp);
        }

        l_root_inst.log("Unsupported condition type:" + l_sp.toString() + ", scenario:" + l_scenario);
        return null;
    }

    /**
     * l_log_sb may be null, and the measure condition then logs nothing.
     */
    public abstract boolean check_state(long l_exec_timestamp, StringBuilder l_log_sb);

    @Override
    public void reset()
    {
    }
}
