/*
 * Order that reports a scenario event to the server: it keeps the scenario id and param id given
 * at construction, and get_wobjs appends both as numbers after the base order fields.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// A scenario ran its external scenario exec control: reported to the server
public class ScenarioEvent extends Order {
    private final long scenario_id;
    private final long param_id;

    public ScenarioEvent(c5277_instance l_root_inst, long l_scenario_id, long l_param_id) {
        super(l_root_inst, 0, EControllerOrderType.SCENARIO_EVENT);
        scenario_id = l_scenario_id;
        param_id = l_param_id;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        // Both ids are final, so every call to get_wobjs adds the same two values.
        w_result.add(new wNumber(wDict.SCENARIO_ID, scenario_id));
        w_result.add(new wNumber(wDict.PARAM_ID, param_id));
        return w_result;
    }
}
