/*
 * Reports plug-and-play device infos to the server as an order. The constructor copies the given
 * list, so later changes to the caller's list do not alter what is sent, and get_wobjs serializes
 * each info as a base64 string.
 */
package ru.p5277.controller.base.local.orders;

import calnera.PnPInfo;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// Plug-and-play devices a service library found, reported to the server so that they can join the project
public class PnPDevicesAddOrder extends Order {
    private final LinkedList<PnPInfo> pnp_infos;

    public PnPDevicesAddOrder(c5277_instance l_root_inst, LinkedList<PnPInfo> l_pnp_infos) {
        super(l_root_inst, 0, EControllerOrderType.PNP_DEVICES_ADD);
        pnp_infos = new LinkedList<>(l_pnp_infos);
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        wArray w_items = new wArray(wDict.ITEMS);

        // An empty list still sends an ITEMS array, just empty; each entry is an object holding
        // one VALUE string.
        for (PnPInfo pnp_info : pnp_infos) {
            wObject w_item = new wObject();
            w_item.add(new wString(wDict.VALUE, pnp_info.to_base64()));
            w_items.add(w_item);
        }
        w_result.add(w_items);

        return w_result;
    }
}
