/*
 * Carries server commands for a device whose library instance is a BridgeInstance. The constructor
 * keeps the DATA bytes when present. run switches on the order type to set the link state, push
 * data through the device, or connect or disconnect it. Unlike EPROrder.run, it ends every call
 * with progress 100 and a final result, then forces the communicator to report.
 */
package ru.p5277.controller.base.local.orders;

import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.instances.BridgeInstance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;

// Transparent byte pipe of a bridge device: link up/down, data, connect/disconnect; received bytes go out in DATAPACKETS
public class BridgeOrder extends EPROrder {
    private byte[] data = null;

    public BridgeOrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, l_type, l_wobj);

        if (l_wobj.contains(wDict.DATA)) {
            data = l_wobj.get(wDict.DATA).getBytes();
        }
    }

    @Override
    public void run(Device l_device) {
        EProcResult result = EProcResult.OK;
        try {
            // A null device is what EPROrder.exec passes when it runs a non-device item on its own
            // thread; such orders end UNSUPPORTED.
            if (null == l_device || !(l_device.get_instance() instanceof BridgeInstance)) {
                result = EProcResult.UNSUPPORTED;
            } else {
                switch (type) {
                    case BRIDGE_LINK_ACTIVATED:
                    case BRIDGE_LINK_DEACTIVATED:
                        ((BridgeInstance)l_device.get_instance()).set_is_up(EControllerOrderType.BRIDGE_LINK_ACTIVATED == type);
                        break;
                    case BRIDGE_DATAPACKET:
                        if (null == data) {
                            result = EProcResult.INVALID_DATA;
                        } else {
                            l_device.bridge_communicate(new Datapacket(0, data));
                        }
                        break;
                    case BRIDGE_CONNECT:
                        result = l_device.connect(false);
                        break;
                    case BRIDGE_DISCONNECT:
                        result = l_device.disconnect(false);
                        break;
                    default:
                        result = EProcResult.UNSUPPORTED;
                }
            }
        } catch (Exception ex) {
            // Any exception, from the instance or the device, ends the order with FAULT.
            root_inst.log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        set_progress((byte)100);
        set_epr(result);
        root_inst.getCommunicator().force();
    }
}
