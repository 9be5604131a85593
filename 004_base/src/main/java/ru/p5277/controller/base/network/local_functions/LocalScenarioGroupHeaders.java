/*
 * Handles a local request for the scenario groups of one location. It looks up the location by the
 * request's LOCATION_ID in the project's locations. It then gathers every scenario group from the
 * config's scenarios block whose location id matches. A missing or disabled location gives ABSENT,
 * and any exception gives FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import calnera.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupHeaders extends Function
{
    public LocalScenarioGroupHeaders(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
    {
      super(l_root_inst,l_reqv_packet,l_remote_addr);
    }

    public wPacket parse() throws Exception
    {
        if(null == sessionId)
            return new wPacket(EProtocolCode.INVALID_SESSION);

        wPacket resp_packet=new wPacket(EProtocolCode.UNSUPPORTED);

        try
        {
            // If the project, the map or the LOCATION_ID field cannot be read, the resulting
            // exception is caught below and answered with FAULT.
            Location location=rootInst.getConfig().getProject().get_locations().get(reqvPacket.get_body().get(wDict.LOCATION_ID).getLong());
            if((null == location) || location.is_disabled())
                resp_packet=new wPacket(EProtocolCode.ABSENT);
            else
            {
                wArray w_scenario_groups=new wArray(wDict.SCENARIO_GROUPS);
                // All groups are scanned and filtered by location, so for location 7 and groups
                // with location ids 7, 3 and 7, the array gets two entries.
                for(ScenarioGroup scenario_group : rootInst.getConfig().get_scenarios_block().get_scenario_groups().values())
                {
                    if(location.getId()==scenario_group.get_location_id())
                    {
                      w_scenario_groups.add(scenario_group.get_wobj(false));
                    }                    
                }
                // A location with no matching groups still gets OK, with an empty SCENARIO_GROUPS
                // array.
                resp_packet=new wPacket(EProtocolCode.OK);
                resp_packet.get_body().add(w_scenario_groups);
            }
        }
        catch(Exception ex)
        {
          rootInst.log(ELogType.ERR,ex);
          resp_packet=new wPacket(EProtocolCode.FAULT);
        }
        return resp_packet;
    }
}
