/*
 * Uses a loaded script class as the inform rule. The whole parameter value is taken as a class
 * name, and the class is instantiated with the log and the time delta. On the first exec(), the
 * script receives snapshots of the location's users, places and devices; on every run it receives
 * the measures. Messages the script produces are queued for the communicator only when it returns
 * true, and reset() makes the next exec() rebuild the snapshots.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import calnera.LogHandler;
import calnera.enums.ELogType;
import calnera.enums.EParamType;
import calnera.scenarios.SCDevice;
import calnera.scenarios.SCMeasures;
import calnera.scenarios.SCPlace;
import calnera.scenarios.SCUser;
import calnera.scenarios.ScenarioInstance;
import calnera.scenarios.info.messages.Message;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Param;
import ru.p5277.controller.base.local.Place;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.User;

public class ScriptInform extends SRInform
{
    // declarations
    private ScenarioInstance impl = null;
    /**
     * True until the script has been given the location snapshot. reset() sets it back to true.
     */
    private boolean clean = true;

    // ctors/dtors
    public ScriptInform( c5277_instance l_root_inst, ScenarioParam l_param ) throws Exception
    {
        super(l_root_inst, l_param);

        String class_name = l_param.getValue();
        Class clazz = this.root_inst.get_loader().get_class(EContentType.INFORM_SCRIPT, class_name);

        // If the loader returns no class, impl stays null and every exec() returns false.
        if(null != clazz)
        {
            // The script class must declare a constructor that takes a LogHandler and a primitive
            // long.
            this.impl = (ScenarioInstance) clazz.getDeclaredConstructor(LogHandler.class, Long.TYPE).newInstance(l_root_inst.get_log(), l_root_inst.get_time_delta());
        }
    }

    public boolean exec( Location l_location, Scenario l_scenario, long l_exec_timestamp, Map<Long, SCMeasures> l_dms, Boolean l_allowed ) throws Exception
    {
        if(null != this.impl)
        {
            LinkedList<Message> messages = new LinkedList<>();
            try
            {
                if(this.clean)
                {
                    // Users are keyed by login and places by name, so only the last entry for a
                    // duplicate key is kept. Devices are keyed by id.
                    Map<String, SCUser> users = new HashMap<>();
                    for(User user : l_location.get_project().get_users())
                    {
                        users.put(user.get_login(), new SCUser(user.get_id(), user.get_login()));
                    }
                    Map<String, SCPlace> places = new HashMap<>();
                    for(Place place : l_location.get_places().values())
                    {
                        places.put(place.get_name(), new SCPlace(place.getId(), place.get_name()));
                    }
                    Map<Long, SCDevice> devices = new HashMap<>();
                    for(Device device : l_location.get_devices().values())
                    {
                        Map<EParamType, String> _params = new HashMap<>();
                        for(Param param : device.get_params().values())
                        {
                            // Params whose type id has no matching EParamType are left out of the
                            // device snapshot.
                            EParamType ept = EParamType.from_id(param.get_type_id());
                            if(null != ept)
                            {
                                _params.put(ept, param.get_value());
                            }
                        }
                        devices.put(device.getId(), new SCDevice(device.getId(), device.get_uid(), device.get_type().get_id(), device.getPlaceId(), device.getName(), _params));
                    }
                    this.impl.init(users, places, devices);
                    // This is set only after init succeeds, so a failed init is tried again on the
                    // next run.
                    this.clean = false;
                }
                boolean result = this.impl.exec(l_dms, messages);

                if(result)
                {
                    this.root_inst.getCommunicator().add_inform_message(new InformMessage(this.root_inst, this.param.getId(), l_location.getId(), l_scenario.getId(), l_exec_timestamp, messages));
                }
                return result;
            } catch (Exception ex)
            {
                // Script errors are logged instead of thrown, and the method then falls through to
                // return false.
                this.root_inst.log(ELogType.ERR, ex);
            }
        }

        return false;
    }

    @Override
    public void reset()
    {
        this.clean = true;
    }
}
