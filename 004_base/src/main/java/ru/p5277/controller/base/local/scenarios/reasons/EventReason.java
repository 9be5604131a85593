/*
 * Scenario trigger that fires when a configured device exists, is enabled and returns an action
 * event of a configured type. Both values are parsed once in the constructor, while the device is
 * looked up anew on each check and on reset.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.EActionEventType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class EventReason extends SRReason {

    private Long deviceId;
    private EActionEventType eventType;
    private Scenario scenario;

    //------------------------------------------------------------------------------------------------------------------
    public EventReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        scenario = l_scenario;
        // Value format is "deviceId,eventType": "12, 3" gives device 12 and fromInt(3); on a parse
        // error the trace is printed and any field set before it stays, so "12," sets only
        // deviceId because split drops the trailing empty piece.
        try {
            String[] tmp = param.getValue().split(",");
            deviceId = Long.parseLong(tmp[0].trim());
            eventType = EActionEventType.fromInt(Integer.parseInt(tmp[1].trim()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;

        return valid;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        Device device = root_inst.getConfig().getProject().getDevice(deviceId);
        return (null != device && device.get_enabled() && null != device.pullActionEvents(eventType));
    }

    @Override
    public void reset() {
        super.reset();

        Device device = root_inst.getConfig().getProject().getDevice(deviceId);

        if (null != device) {
            // The result is ignored, so whatever this call does to the device's events happens
            // here without firing the reason.
            device.pullActionEvents(eventType);
        }
    }
}
