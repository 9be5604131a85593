/*
 * Asks the library instance of the order's item for its device information and returns it with the
 * order's state. process fills a fresh DeviceInfo and keeps it only when the instance answers OK,
 * so a failed call leaves info null. get_wobjs adds the INFO object only once info is set.
 */
package ru.p5277.controller.base.local.orders;

import calnera.DeviceInfo;
import calnera.enums.EProcResult;
import calnera.instances.Instance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// Information from the item's library instance (uid, bus address, model, versions, uptime)
public class DeviceInfoOrder extends EPROrder {
    private DeviceInfo info = null;

    public DeviceInfoOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, EControllerOrderType.INFO, l_wobj);
    }

    @Override
    protected EProcResult process(Instance l_instance) throws Exception {
        // A new object for each call, so a failed retry does not touch the info an earlier success
        // stored.
        DeviceInfo _info = new DeviceInfo();
        EProcResult result = l_instance.info(_info, get_uid_addressing());
        if (EProcResult.OK == result) {
            info = _info;
        }
        return result;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        // The field is read once, so every entry below comes from the same DeviceInfo even if
        // process replaces it meanwhile.
        DeviceInfo _info = info;

        if (null != _info) {
            wObject w_info = new wObject(wDict.INFO);
            w_info.add(new wString(wDict.UID, _info.get_uid()));
            w_info.add(new wString(wDict.BUS_ADDR, _info.get_bus_addr()));
            w_info.add(new wNumber(wDict.VENDOR_ID, _info.get_vendor_id()));
            w_info.add(new wNumber(wDict.DEVICE_ID, _info.get_device_id()));
            w_info.add(new wString(wDict.PCB_VERSION, _info.get_pcb_version()));
            w_info.add(new wString(wDict.FW_VERSION, _info.get_fw_version()));
            w_info.add(new wString(wDict.BLDR_VERSION, _info.get_bldr_version()));
            w_info.add(new wString(wDict.LIB_VERSION, _info.get_lib_version()));
            w_info.add(new wNumber(wDict.UPTIME, _info.get_uptime()));
            w_info.add(new wNumber(wDict.IS_GATEWAY, _info.is_gateway()));
            w_info.add(new wNumber(wDict.BLDR_MODE, _info.is_bldr_mode()));
            w_result.add(w_info);
        }
        return w_result;
    }
}
