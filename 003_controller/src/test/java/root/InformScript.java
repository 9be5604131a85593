/*
 * Keeps the users, places and devices passed to init, and on every exec adds a single message
 * built from them and reports true.
 */
package root;

import calnera.LogHandler;
import calnera.scenarios.SCDevice;
import calnera.scenarios.SCMeasures;
import calnera.scenarios.SCPlace;
import calnera.scenarios.SCUser;
import calnera.scenarios.ScenarioInstance;
import calnera.scenarios.info.messages.IMMessage;
import calnera.scenarios.info.messages.Message;

import java.util.Collection;
import java.util.Map;

// An inform script: a message to every user about the devices and places its init was given
public class InformScript extends ScenarioInstance
{
    /**
     * All three fields stay null until init, so exec must not be called before it.
     */
    private Map<String, SCUser> users = null;
    private Map<String, SCPlace> places = null;
    private Map<Long, SCDevice> devices = null;

    public InformScript(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    @Override
    public boolean init(Map<String, SCUser> l_users, Map<String, SCPlace> l_places, Map<Long, SCDevice> l_devices)
    {
        users = l_users;
        places = l_places;
        devices = l_devices;
        return true;
    }

    @Override
    public boolean exec(Map<Long, SCMeasures> l_measures, Collection<Message> l_messages)
    {
        // Takes whichever device the map iterates first; an empty map throws
        // NoSuchElementException.
        SCDevice device = devices.values().iterator().next();
        // A device "lamp" with places {"hall"} gives "lamp in [hall]".
        Message message = new IMMessage("script", device.get_name() + " in " + places.keySet());
        for(SCUser user : users.values())
            message.add_user(user.get_id());
        l_messages.add(message);
        return true;
    }
}
