/*
 * Authenticates a client by matching the packet's serial and key hash against the controller
 * configuration. It then opens a session and replies with the session id and every project
 * location, each tagged with the serial.
 */
package ru.p5277.controller.base.network.local_functions;

import java.util.Arrays;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLogin extends Function
{
	public LocalLogin(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public synchronized wPacket parse() throws Exception 
	{
		wPacket resp_packet;
		
		// Every attempt, accepted or refused, waits 500 ms before any check is made.
		Thread.sleep(500);

		Long serial = reqvPacket.get_body().get(wDict.SERIAL).getLong();
		byte[] key_hash = reqvPacket.get_body().get(wDict.HASH).getBytes();
		
		// Missing fields get the same ACCESS_DENIED as wrong ones, so the reply never shows which
		// check failed.
		if(null==serial || null==key_hash)
		{
			return new wPacket(EProtocolCode.ACCESS_DENIED);
		}
		
		// A null configured serial refuses every login; the casts compare the numbers themselves
		// rather than Long references.
		if(null==rootInst.getConfig().get_serial() || (long)rootInst.getConfig().get_serial()!=(long)serial)
		{
			return new wPacket(EProtocolCode.ACCESS_DENIED);
		}
		
		if(!Arrays.equals(rootInst.getConfig().get_hash(), key_hash))
		{
			return new wPacket(EProtocolCode.ACCESS_DENIED);
		}
		
		resp_packet = new wPacket(EProtocolCode.OK);
		// A session is created only after all three checks pass.
		resp_packet.get_body().add(new wNumber(wDict.SESSION_ID,rootInst.get_session_manager().create_session()));
		
		wArray w_locations = new wArray(wDict.LOCATIONS);
		Project project = rootInst.getConfig().getProject();
		// Without a project, the locations array is sent empty.
		if(null!=project)
		{
			for(Location location:project.get_locations().values())
			{
				wObject w_location=location.get_wobjs();
				w_location.add(new wNumber(wDict.SERIAL,(long)rootInst.getConfig().get_serial()));
				w_locations.add(w_location);
			}
		}
		resp_packet.get_body().add(w_locations);
		
		return resp_packet;
	}
}
