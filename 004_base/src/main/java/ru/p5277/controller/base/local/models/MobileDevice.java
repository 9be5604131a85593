/*
 * Controller for a mobile device whose Bluetooth link comes from outside. get_real_iface returns
 * root_inst's external Bluetooth interface for any BLUETOOTH request, whatever l_iface_num is, and
 * leaves every other type to Controller.
 */
package ru.p5277.controller.base.local.models;

import calnera.enums.EInterfaceType;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.pp.w5277c.wprot.wObject;

// A mobile device: its Bluetooth is the interface the app passed in at start
public class MobileDevice extends Controller
{
    public MobileDevice(c5277_instance l_inst, wObject l_wobj)
    {
        super(l_inst, l_wobj);
    }

    @Override
    public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num)
    {
        if(EInterfaceType.BLUETOOTH == l_type)
            return root_inst.get_ext_bl_iface();
        return super.get_real_iface(l_type, l_iface_num);
    }
}
