/*
 * Runs a configuration read, write or discovery on the library instance of the order's item. The
 * constructor parses each ITEMS entry into a record keyed by its id. process hands the same map,
 * get_uid_addressing() and the language to the instance, which reads or fills the records. Once
 * the order is no longer pending, get_wobjs sends the records back sorted by id.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import calnera.enums.EProcResult;
import calnera.instances.Instance;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

// Configuration get/set and discovery on the item's library instance
public class ConfigurationOrder extends EPROrder {
    /**
     * Keyed by record id: a repeated id in ITEMS keeps only the last record, and without ITEMS the
     * map is empty.
     */
    private final HashMap<Integer, ConfigurationRecord> crs = new HashMap<>();

    public ConfigurationOrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, l_type, l_wobj);

        wArray w_items = (wArray)l_wobj.get(wDict.ITEMS);
        if (null != w_items) {
            for (wObject wo : w_items.getItems()) {
                CConfigurationRecord cr = new CConfigurationRecord(wo);
                crs.put(cr.get_id(), cr);
            }
        }
    }

    @Override
    protected EProcResult process(Instance l_instance) throws Exception {
        switch (type) {
            case CONFIGURATION_GET:
                return l_instance.get_configuration(crs, get_uid_addressing(), lang);
            case CONFIGURATION_SET:
                return l_instance.set_configuration(crs, get_uid_addressing(), lang);
            case DISCOVERY:
                return l_instance.discovery(crs, get_uid_addressing(), lang);
            default:
                // Any other order type gets UNSUPPORTED without touching the instance.
                return EProcResult.UNSUPPORTED;
        }
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        if (EProcResult.IN_ORDER == get_epr()) {
            return w_result; // the library may still be filling the records
        }
        wArray w_items = new wArray(wDict.ITEMS);

        LinkedList<ConfigurationRecord> sorted_crs = new LinkedList<>(crs.values());
        // Sorting gives a stable reply order regardless of HashMap order: ids 7, 2, 5 go out as 2,
        // 5, 7.
        sorted_crs.sort(new Comparator<ConfigurationRecord>() {
            @Override
            public int compare(ConfigurationRecord l_cr1, ConfigurationRecord l_cr2) {
                return Integer.compare(l_cr1.get_id(), l_cr2.get_id());
            }
        });
        for (ConfigurationRecord cr : sorted_crs) {
            w_items.add(CConfigurationRecord.get_wobjs(cr));
        }
        w_result.add(w_items);

        return w_result;
    }
}
