/*
 * Trigger that fires when a new measurements map differs from the last accepted one, which it
 * keeps in dms and exposes through getDMs.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.local.ScenarioParam;

public class MeasuresUpdateReason extends SRReason {
    private HashMap<Long, DeviceMeasures> dms;

    public MeasuresUpdateReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);

        dms = null;
    }

    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;

        return valid;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Boolean checkState(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean checkState(long l_exec_timestamp, HashMap<Long, DeviceMeasures> l_dms) {
        // Maps are compared by reference first, so passing the same instance again returns false;
        // a null argument also returns false and keeps the stored map.
        if (null != l_dms && (null == dms || dms != l_dms)) {
            // Получили новые измерения
            if (null != dms && dms.size() == l_dms.size()) {
                // Если хоть одно измерение изменилось, то все считаем изменившимся
                for (Long device_id : dms.keySet()) {
                    DeviceMeasures tmp = l_dms.get(device_id);
                    // A device id missing from the new map or with a changed timestamp counts as a
                    // change: old {1:100, 2:200} against new {1:100, 2:250} stores the new map and
                    // returns true.
                    if (null != tmp && dms.get(device_id).get_timestamp() == tmp.get_timestamp()) {
                        continue;
                    }
                    dms = l_dms;
                    return true;
                }
                // All timestamps matched, so the old reference is kept and this new instance is
                // compared again next time.
                return false;
            }
            dms = l_dms;
            return true;
        }
        return false;
    }

    public HashMap<Long, DeviceMeasures> getDMs() {
        return dms;
    }
}
