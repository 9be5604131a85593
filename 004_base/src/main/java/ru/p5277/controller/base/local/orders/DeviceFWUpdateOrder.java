/*
 * Runs a firmware update through the library instance of the order's item, passing the image and
 * CRC from the order. Progress comes back through a callback, which may also set the final result.
 * When fw_update returns IN_ORDER, EPROrder.run leaves the order open for that callback to finish.
 */
package ru.p5277.controller.base.local.orders;

import calnera.enums.EProcResult;
import calnera.instances.Instance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;

// Firmware update of the item through its library instance; the image (DATA) and its CRC come with the order
public class DeviceFWUpdateOrder extends EPROrder {
    private byte[] data = null;
    private byte[] crc = null;

    public DeviceFWUpdateOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, EControllerOrderType.FW_UPDATE, l_wobj);

        if (l_wobj.contains(wDict.DATA)) {
            data = l_wobj.get(wDict.DATA).getBytes();
        }
        if (l_wobj.contains(wDict.CRC)) {
            crc = l_wobj.get(wDict.CRC).getBytes();
        }
    }

    @Override
    protected EProcResult process(Instance l_instance) throws Exception {
        if (null == data) {
            // Without an image nothing starts; a missing CRC is passed on as null.
            return EProcResult.INVALID_DATA;
        }
        return l_instance.fw_update(data, crc, new Instance.ProgressHandler() {
            @Override
            public void update(EProcResult l_epr, int l_percents) {
                // Reports on a result, on the first call (percents still null), or after a rise of
                // 5 or more points: after 10, a call with 14 is skipped and one with 15 is sent.
                if (null != l_epr || null == percents || l_percents - percents >= 5) {
                    percents = l_percents;
                    set_progress((byte)l_percents);
                    if (null != l_epr) {
                        set_epr(l_epr);
                    }
                    root_inst.getCommunicator().force();
                }
            }
        });
    }
}
