/*
 * Returns the data of one location to a logged-in local client. The location id comes from the ID
 * field. A missing project, an unknown id or a disabled location all answer ABSENT; otherwise the
 * reply body holds the location's data objects.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDataGet extends Function
{

	public LocalDataGet(c5277_instance l_root_inst, wPacket l_request_packet, String l_remote_addr) 
	{
		super(l_root_inst, l_request_packet, l_remote_addr);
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
		// A null project is mapped to a null location so the single check below covers both cases.
		Location location = (null==project) ? null : project.get_locations().get(location_id);
		if(null==location || location.is_disabled())
		{
			return new wPacket(EProtocolCode.ABSENT);
		}
		
		resp_packet = new wPacket(EProtocolCode.OK);
		resp_packet.get_body().add(location.get_data_wobjs());
		
		return resp_packet;
	}
}
