/*
 * Plays an audio message when a device's data port switches on three times in quick succession.
 * init finds the device and keeps it. Each exec call reads the device's measures and advances an
 * edge counter and a last-edge time, both kept between calls, so exec relies on init having
 * returned true.
 */
package callabex.scenarios.inform;

import calnera.LogHandler;
import calnera.enums.EMeasureType;
import calnera.scenarios.SCDevice;
import calnera.scenarios.SCMeasures;
import calnera.scenarios.SCPlace;
import calnera.scenarios.SCUser;
import calnera.scenarios.ScenarioInstance;
import calnera.scenarios.info.messages.AudioMessage;
import calnera.scenarios.info.messages.Message;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class InformExample1 extends ScenarioInstance {
    private SCDevice device;

    private long TIMEOUT = 3000;
    private long timestamp;
    private int cntr = 0;

    public InformExample1(LogHandler l_log, long l_time_delta) {
        super(l_log, l_time_delta);
    }

    @Override
    public boolean init(Map<String, SCUser> l_users, Map<String, SCPlace> l_places, Map<Long, SCDevice> l_devices) {
        SCPlace place = l_places.get("детская");
        if (null == place)
            return false;

        for (SCDevice _device : l_devices.values())
            if (Objects.equals(place.get_id(), _device.get_place_id())) {
                if (_device.get_name().equalsIgnoreCase("свет")) {
                    device = _device;
                    break;
                }
            }
        return null != device;
    }

    @Override
    public boolean exec(Map<Long, SCMeasures> l_dms, Collection<Message> l_result) {
        SCMeasures measures = l_dms.get(device.get_id());
        SCMeasures.Measure port = measures.get_measure(EMeasureType.DATA_PORT, 0);
        // Counts only a rising edge: the old value is absent or false and the new one is true.
        if ((null == port.get_old() || !((Boolean) port.get_old()))
                && ((Boolean) port.get_new())) {
            // A gap longer than TIMEOUT since the previous edge restarts the count. For example,
            // edges at 0 and 4000 leave cntr at 1, while edges at 0, 1000 and 2500 reach 3 and
            // fire.
            if (0 != cntr && get_time() - timestamp > TIMEOUT)
                cntr = 0;
            timestamp = get_time();
            cntr++;
            if (3 == cntr) {
                cntr = 0;

                AudioMessage message = new AudioMessage(true, false, 50);
                message.add_filename("Huggy_Wuggy.mp3");
                l_result.add(message);
                return true;
            }
        }

        return false;
    }
}
