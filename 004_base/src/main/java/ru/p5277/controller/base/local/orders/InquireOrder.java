package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wObject;

// An inquiry now: of the device, or of every enabled device without one; the datashots go out with the next inform
public class InquireOrder extends Order {

    public InquireOrder(c5277_instance l_root_inst, wObject l_wobj) {
        super(l_root_inst, null, EControllerOrderType.INQUIRE, l_wobj);
    }

    @Override
    public void exec() {
        if (item instanceof Device) {
            ((Device)item).inquiry_request(false, true);
            return;
        }
        Project project = root_inst.getConfig().getProject();
        if (null == item && null != project) {
            for (Device device : project.get_devices().values()) {
                if (device.get_enabled()) {
                    device.inquiry_request(false, true);
                }
            }
        }
    }
}
