/*
 * Abstract base of scenario trigger conditions: subclasses answer checkState for a timestamp and
 * calendar, and the static get factory builds the right subclass from a scenario parameter's type.
 * It also gives every reason a JSON form holding just the parameter id, an empty reset and a
 * toString taken from the parameter.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public abstract class SRReason extends ScenarioRule {
    /**
     * Time spans in minutes: 24*60 = 1440 per day, 60 per hour.
     */
    protected static final int DAY = 24 * 60;
    protected static final int HOUR = 60;

    protected int last_exec;
    protected boolean state_changed;

    //------------------------------------------------------------------------------------------------------------------
    public SRReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        last_exec = -1;
        state_changed = false;
    }

    //------------------------------------------------------------------------------------------------------------------
    public static SRReason get(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_sp) {
        switch (l_sp.get_type()) {
            case INT_EXEC_REASON :
                return new IntExecReason(l_root_inst, l_sp);
            case START_SCENARIO_GROUP :
                return new StartScenarioGroupReason(l_root_inst, l_sp);
            case STOP_SCENARIO_GROUP :
                return new StopScenarioGroupReason(l_root_inst, l_sp);
            case TIME_REASON :
                return new TimeReason(l_root_inst, l_sp);
            case MEASURES_UPDATE_REASON :
                return new MeasuresUpdateReason(l_root_inst, l_sp);
            case EVENT_REASON :
                // An event value without a comma, such as "12", is read as a bare device id by the
                // older reason; "12,3" goes to EventReason.
                if (!l_sp.getValue().contains(","))
                    return new EventReason_old(l_root_inst, l_scenario, l_sp);
                return new EventReason(l_root_inst, l_scenario, l_sp);
            case RANDOM_REASON :
                return new RandomReason(l_root_inst, l_sp);
            case DEVICE_REASON :
                return new DeviceStateReason(l_root_inst, l_scenario, l_sp);
            case CONTROLLER_REASON :
                return new ControllerReason(l_root_inst, l_scenario, l_sp);
            case PHRASE_REASON :
                return null;
        }

        l_root_inst.log("Unsupported reason type:" + l_sp.toString() + ", scenario:" + l_scenario.toString());
        return null;
    }

    public wObject get_json(long l_exec_timestamp) throws Exception {
        wObject result = new wObject();

        result.add(new wNumber(wDict.ID, param.getId()));

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------
    public abstract Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb);

    /**
     * Empty by default; subclasses such as EventReason override it and call this first.
     */
    @Override
    public void reset() {
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return param.toString();
    }
}
