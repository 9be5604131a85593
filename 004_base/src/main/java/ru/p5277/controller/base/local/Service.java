/*
 * Wraps a service library. The shared device fields come from CommonDevice, and enable creates the
 * library instance from the vendor and device ids, then inits it with the params map and the
 * service handler. equals decides on reload whether the running service can be kept, and disable
 * in CommonDevice undoes enable.
 */
package ru.p5277.controller.base.local;

import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.instances.ServiceInstance;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.orders.ServiceExecOrder;
import ru.pp.w5277c.wprot.wObject;

// A service of the project: its SERVICE_LIBRARY instance, inited with its params and the controller's ServiceHandler
public class Service extends CommonDevice
{
    public Service(c5277_instance l_root_inst, Project l_project, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_project, l_wobj);
    }

    @Override
    public boolean equals(ProjectItem l_old) throws Exception
    {
        Service old = (Service)l_old;
        if(null == old)
            return false;

        // The comment is not compared; on a match the old service takes the new comment.
        boolean equal = (vendor_id == old.get_vendor_id()) && (device_id == old.get_device_id()) && params.equals(old.get_params());
        if(equal)
            old.setComment(comment);
        return equal;
    }

    // Loads and inits the library
    public void enable()
    {
        if(initialized)
            return;

        try
        {
            if(null == instance)
                instance = root_inst.get_loader().create_instance(EContentType.SERVICE_LIBRARY, vendor_id * 65536L + device_id, null, root_inst);
            if(null == instance)
            {
                root_inst.log(ELogType.ERR, toString(), "absent instance library");
                return;
            }
            EProcResult epr = get_instance().init(get_params_map(), ServiceExecOrder.get_sh(root_inst));
            root_inst.log(ELogType.INF, toString(), "instance init:" + epr);
            // SENSELESS counts as success too; any other result leaves initialized false, so the
            // next enable retries with the instance already created.
            initialized = (EProcResult.OK == epr) || (EProcResult.SENSELESS == epr);
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
    }

    public ServiceInstance get_instance()
    {
        return (ServiceInstance)instance;
    }
}
