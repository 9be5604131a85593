/*
 * Raises a scenario reason when the controller's communicator has been offline longer than a
 * threshold in minutes, or comes back online after such an outage. The parameter holds sign
 * letters and the threshold, separated by a comma. checkState keeps a detected outage across calls
 * and reports a result only when it differs from the previous call's result, returning null
 * otherwise. reset clears the outage and sets the previous result to false.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import calnera.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ControllerReason extends SRReason {
    public static final String ONLINE_SIGN  = "O";
    public static final String OFFLINE_SIGN = "F";

    private boolean onlineCheck  = false;
    private boolean offlineCheck = false;
    private int     offlineThreshold;
    private boolean offlineDetected = false;
    private Boolean lastResult = null;

    //------------------------------------------------------------------------------------------------------------------
    public ControllerReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        try {
            root_inst.log("### param:" + param.getValue());
            // For "O,5" only onlineCheck is set and the threshold is 5. A value with no comma
            // throws on tmp[1] and lands in the catch.
            String[] tmp = param.getValue().split(",");

            onlineCheck = tmp[0].contains(ONLINE_SIGN);
            offlineCheck = tmp[0].contains(OFFLINE_SIGN);

            offlineThreshold = Integer.parseInt(tmp[1]);
        } catch (Exception ex) {
            onlineCheck = offlineCheck = false; // without its threshold the reason never fires
            root_inst.log(ELogType.ERR, ex);
        }
    }

    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;
        return valid;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        boolean result = false;

        try {
            // Offline time is compared in minutes
            if (!offlineDetected && offlineThreshold < (int) (root_inst.getCommunicator().getOfflineTime() / 60000L)) {
                // Once set, this flag blocks re-detection until an online return clears it, so one
                // outage fires at most once. For example, threshold 5 and 360000 ms offline gives
                // 6 > 5.
                offlineDetected = true;
                if (offlineCheck) {
                    result = true;
                }
            }

            // A return to online counts only after an outage was detected.
            if (onlineCheck && offlineDetected && EState.ONLINE == root_inst.getCommunicator().get_state()){
                offlineDetected = false;
                result = true;
            }
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
        }

        // The first call only stores a baseline, so it never reports, even if an event happened.
        if (null == lastResult) {
            lastResult = result;
            return null;
        }

        if (null != lastResult) {
            // An unchanged result is reported as null. For example, false, true, true, false
            // reports null, true, null, false.
            if (result == lastResult) {
                return null;
            }
        }

        lastResult = result;
        return result;
    }

    @Override
    public void reset() {
        offlineDetected = false;
        lastResult = false;
    }
}
