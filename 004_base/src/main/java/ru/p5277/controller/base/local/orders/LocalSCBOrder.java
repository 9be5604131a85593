/*
 * Carries an order about the locally modified scenarios block: exec may first reset the
 * communicator's local block copy, then queues this same order with the communicator and calls
 * force. Later, get_wobjs serializes the order and adds the block's objects only for the READ
 * type.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wObject;

// The locally modified scenarios block: READ sends the local copy to the server, RESET lets the server's copy win again
public class LocalSCBOrder extends Order {

    public LocalSCBOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) {
        super(l_root_inst, null, l_type, l_wobj);
    }

    @Override
    public void exec() {
        if (EControllerOrderType.LOCAL_SCB_RESET == type) {
            root_inst.getCommunicator().reset_local_scb();
        }
        root_inst.getCommunicator().add_order(this);
        root_inst.getCommunicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        ScenariosBlock scb = root_inst.getConfig().get_scenarios_block();

        // With no scenarios block loaded, a READ still goes out, but with only the base order
        // fields.
        if (EControllerOrderType.LOCAL_SCB_READ == type && null != scb) {
            w_result.add(scb.get_wobjs());
        }
        return w_result;
    }
}
