/*
 * Carries a JSON text between the server and a local device. It is built either from a received
 * order object or locally for a device. Executing it delivers the text as a packet to the device's
 * handler on a separate thread, and serialization adds the text back into the order object.
 */
package ru.p5277.controller.base.local.orders;

import calnera.Packet;
import calnera.enums.ELogType;

import java.nio.charset.StandardCharsets;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServerBridgeOrder extends Order {
    private c5277_instance  root_inst;
    private String          json_str;

    public ServerBridgeOrder(c5277_instance l_root_inst, wObject l_worder) throws Exception {
        super(l_root_inst, null, EControllerOrderType.SERVER_BRIDGE , l_worder);
        
        root_inst = l_root_inst;
        
        // The data field is optional; without it json_str stays null.
        if (l_worder.contains(wDict.DATA)) {
            json_str = l_worder.get(wDict.DATA).getString();
        }
    }

    public ServerBridgeOrder(c5277_instance l_root_inst, int l_sn, Device l_device, String l_json_str) {
        super(l_root_inst, l_sn, EControllerOrderType.SERVER_BRIDGE);
        root_inst = l_root_inst;
        item = l_device;
        json_str = l_json_str;
    }
    @Override
    public void exec() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a Device item gets the event; any other or null item makes the thread
                    // do nothing.
                    if (item instanceof Device) {
                        Packet packet = new Packet();
                        // A null text still sends an event, with a packet that was never filled.
                        if (null != json_str) {
                            byte[] tmp = json_str.getBytes(StandardCharsets.UTF_8);
                            packet.set(tmp, tmp.length);
                        }
                        ((Device)item).getHandler().event (((Device)item).get_instance(), packet);
                    }
                } catch (Exception ex) {
                    root_inst.log(ELogType.ERR, ex);
                }
            }
        });
        thread.start();
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        
        // Data is written only when present, matching the optional read above.
        if (null != json_str) {
            w_result.add(new wString(wDict.DATA, json_str));
        }
        
        return w_result;
    }
 }
