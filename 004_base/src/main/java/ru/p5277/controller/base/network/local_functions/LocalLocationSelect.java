/*
 * Lists every location of the project for a logged-in local client, each tagged with the
 * controller serial. Full data is attached only to the location whose id was requested. A missing
 * project answers ABSENT.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLocationSelect extends Function
{
	public LocalLocationSelect(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public synchronized wPacket parse() throws Exception 
	{
		wPacket resp_packet;
		
		if(null==sessionId)
		{
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		
		long location_id = reqvPacket.get_body().get(wDict.ID).getLong();
		Project project = rootInst.getConfig().getProject();
		if(null==project)
		{
			return new wPacket(EProtocolCode.ABSENT);
		}
		
		resp_packet = new wPacket(EProtocolCode.OK);
		wArray w_locations = new wArray(wDict.LOCATIONS);
		for(Location location:project.get_locations().values())
		{
			wObject w_location = location.get_wobjs();
			w_location.add(new wNumber(wDict.SERIAL,(long)rootInst.getConfig().get_serial()));
			// E.g. with locations 1, 2 and 3 and a request for 2, only location 2 carries its
			// data; an id matching none still gets OK with the bare list.
			if(location.getId()==location_id)
			{
				w_location.add( location.get_data_wobjs() );
			}
			w_locations.add(w_location);
		}
		resp_packet.get_body().add(w_locations);
		
		return resp_packet;
	}
}
