/*
 * Runs one configured scenario: the id comes from the order object, the scenario groups are
 * searched for it, and a match goes to the scenario dispatcher unless disabled.
 */
package ru.p5277.controller.base.local.orders;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioExecOrder extends Order {
    private long    scenario_id;
    
    public ScenarioExecOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) throws Exception {
        super(l_root_inst, null, l_type, l_wobj);
        
        scenario_id = l_wobj.get(wDict.SCENARIO_ID).getLong();
    }
    
    @Override
    public void exec() {
        Scenario scenario;
        
        // Loops over a copy of the group collection; the search ends at the first group holding
        // the id, so a disabled match stops it without checking later groups.
        for(ScenarioGroup sg: new LinkedList<>(root_inst.getConfig().get_scenarios_block().get_scenario_groups().values())) {
            scenario = sg.get_scenarios().get(scenario_id);
            if (null == scenario) {
                continue;
            }
            if (!scenario.is_disabled()) {
                root_inst.get_scenario_dispatcher().execute(scenario);
            }
            break;
        }
    }
}
