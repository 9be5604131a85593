/*
 * Carries an order about the locally modified project: exec may first reset the communicator's
 * local project copy, then queues this same order with the communicator and calls force. Later,
 * get_wobjs serializes the order and adds the project's objects only for the READ type.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wObject;

// The locally modified project: READ sends the local copy to the server, RESET lets the server's copy win again
public class LocalProjectOrder extends Order {

    public LocalProjectOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) {
        super(l_root_inst, null, l_type, l_wobj);
    }

    @Override
    public void exec() {
        if (EControllerOrderType.LOCAL_PROJECT_RESET == type) {
            root_inst.getCommunicator().reset_local_project();
        }
        root_inst.getCommunicator().add_order(this);
        root_inst.getCommunicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        Project project = root_inst.getConfig().getProject();

        // With no project loaded, a READ still goes out, but with only the base order fields.
        if (EControllerOrderType.LOCAL_PROJECT_READ == type && null != project) {
            w_result.add(project.get_wobjs(false, false));
        }
        return w_result;
    }
}
