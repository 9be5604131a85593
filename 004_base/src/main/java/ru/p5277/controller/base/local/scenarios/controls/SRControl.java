/*
 * Base for scenario controls: get picks the concrete control class from the param's type and
 * passes the scenario along. For types it does not know, it logs and returns null, so callers must
 * check the result. The reset inherited here is empty, so a subclass that holds state must
 * override it.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRControl extends ScenarioRule
{
    public SRControl(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    /**
     * This factory declares no checked exception, so the control constructors it calls cannot
     * throw one.
     */
    public static SRControl get(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_sp)
    {
        switch (l_sp.get_type())
        {
            case DEVICES_CONTROL:
                return new DevicesControl(l_root_inst, l_scenario, l_sp);
            case SCENARIOS_EXEC_CONTROL:
                return new ScenariosExecControl(l_root_inst, l_scenario, l_sp);
            case SCENARIOS_STOP_CONTROL:
                return new ScenariosStopControl(l_root_inst, l_scenario, l_sp);
            case SHELL_EXEC_CONTROL:
                return new ShellExecControl(l_root_inst, l_scenario, l_sp);
            case EXTERNAL_SCENARIO_EXEC_CONTROL:
                return new ExternalScenarioExecControl(l_root_inst, l_scenario, l_sp);
        }

        l_root_inst.log("Unsupported control type:" + l_sp.toString() + ", scenario:" + l_scenario);
        return null;
    }

    // Runs the control; true when something was done (the dispatcher then logs l_sb)
    public abstract boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb);

    @Override
    public void reset()
    {
    }
}
