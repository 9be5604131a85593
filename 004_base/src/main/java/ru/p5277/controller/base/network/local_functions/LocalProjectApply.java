/*
 * Handles a local request that replaces the controller's stored project with one sent in the
 * request, carrying the old license forward. With a session, it builds a Project from the
 * request's PROJECT object and installs it in the config, then saves the config. The reply is OK
 * on success and FAULT on any exception.
 */
package ru.p5277.controller.base.network.local_functions;

import calnera.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectApply extends Function
{
    public LocalProjectApply(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
    {
      super(l_root_inst,l_reqv_packet,l_remote_addr);
    }

    public wPacket parse() throws Exception
    {
        wPacket resp_packet=new wPacket(EProtocolCode.UNSUPPORTED);

        if(null == sessionId)
            return new wPacket(EProtocolCode.INVALID_SESSION);

        try
        {
            wObject w_project=reqvPacket.get_body().get(wDict.PROJECT);
            // Stamps the incoming project with the current time in milliseconds negated, so a time
            // of 1000 becomes -1000, before the Project is built from it.
            w_project.put(new wNumber(wDict.TIMESTAMP,System.currentTimeMillis()*-1));
            Project new_project=new Project(rootInst,w_project);
            Project old_project=rootInst.getConfig().getProject();
            // The old project is read before set_project, so its license and timestamp are still
            // available for update_license.
            if(null!=old_project)
            {
                // The license is recomputed from the old license and both timestamps, then
                // attached to the new project's controller; on a first install there is no old
                // project and no license is copied.
                byte[] license=rootInst.getConfig().update_license(old_project.get_controller().get_license(),old_project.get_timestamp(),new_project.get_timestamp());
                new_project.get_controller().set_license(license);
            }
            rootInst.getConfig().set_project(new_project);
            rootInst.getConfig().save();
            resp_packet=new wPacket(EProtocolCode.OK);
        }
        catch(Exception ex)
        {
          rootInst.log(ELogType.ERR,ex);
          resp_packet=new wPacket(EProtocolCode.FAULT);
        }
        return resp_packet;
    }
    

}
