/*
 * Controller for NanoPi boards. The constructor takes the board type from the caller and puts one
 * InterfaceDetector for serial ports into detectors under the USB key.
 */
package ru.p5277.controller.base.local.models;

import calnera.enums.EInterfaceType;

import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wObject;

// NanoPi boards (NANOPI_NEO, NANOPI_DUO): serial ports come and go on USB
public class NanoPi extends Controller
{
    public NanoPi(c5277_instance l_inst, EControllerType l_type, wObject l_wobj)
    {
        super(l_inst, l_wobj);

        // The type comes from the caller, so one class serves every board model passed in.
        type = l_type;
        HashSet<InterfaceDetector> ids = new HashSet<>();
        ids.add(new InterfaceDetector(l_inst, EInterfaceType.USB));
        detectors.put(EInterfaceType.USB, ids);
    }
}
