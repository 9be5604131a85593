/*
 * Older event trigger whose parameter holds only a device id. It fires by taking one pending
 * EXECUTE command for that device out of a shared map keyed by device id and then command key,
 * marking it done and forcing the communicator.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.ECommandType;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;

public class EventReason_old extends SRReason {

    private Long deviceId;

    //------------------------------------------------------------------------------------------------------------------
    public EventReason_old(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        try {
            // A non-numeric value leaves deviceId null, which makes the map-based checkState
            // always return false.
            deviceId = Long.parseLong(param.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;

        return valid;
    }

    //------------------------------------------------------------------------------------------------------------------
    public boolean checkState(long l_timestamp, Map<Long, Map<Integer, Command>> l_commands) {
        boolean result = false;

        if (null != deviceId) {
            // The caller's map is locked so the lookup and removal do not interleave with other
            // code synchronizing on the same map.
            synchronized(l_commands) {
                Map<Integer, Command> device_commands = l_commands.get(deviceId);
                if (null != device_commands) {
                    // Iterating over a copy lets the loop remove from the live values view without
                    // disturbing its own iteration; only the first EXECUTE command in the map's
                    // iteration order is taken per call.
                    List<Command> list = new LinkedList<Command>(device_commands.values());
                    for (Command command : list) {
                        if (ECommandType.EXECUTE == command.getType()) {
                            device_commands.values().remove(command);
                            command.set_result(true);

                            root_inst.getCommunicator().force();
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
