/*
 * Answers a local discovery request with the controller's identity: serial, controller type,
 * client port, comment, start time and version. No session is needed. The type falls back to
 * RELEASED and the comment to an empty string when there is no project or controller. The key is
 * added only for a RELEASED controller.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LocalDiscovery extends Function 
{
	public LocalDiscovery(c5277_instance l_root_inst, wPacket l_request_packet, String l_remote_addr)
	{
		super(l_root_inst, l_request_packet, l_remote_addr);
	}

	@Override
	public wPacket parse() throws Exception 
	{
		wPacket resp_packet;
		
		if(null==rootInst.getConfig().get_serial())
		{
			return null;	// This mean controller not configured and dont respond for discovery
		}

		// Defaults used when no project or controller is loaded.
		EControllerType type = EControllerType.RELEASED;
		String comment = "";
		if(null!=rootInst.getConfig().getProject() && null!=rootInst.getConfig().getProject().get_controller()) 
		{
			type = rootInst.getConfig().getProject().get_controller().get_type();
			comment = rootInst.getConfig().getProject().get_controller().get_comment();
		}
		
		resp_packet = new wPacket(EProtocolCode.OK);
		resp_packet.get_body().add(new wNumber(wDict.SERIAL,rootInst.getConfig().get_serial()));
		resp_packet.get_body().add(new wNumber(wDict.TYPE_ID,type.get_id()));
		resp_packet.get_body().add(new wNumber(wDict.PORT,c5277_instance.CLIENT_PORT));
		resp_packet.get_body().add(new wString(wDict.COMMENT,comment));
		resp_packet.get_body().add(new wNumber(wDict.START,rootInst.get_start_timestamp()));
		resp_packet.get_body().add(new wString(wDict.VERSION,c5277_instance.VERSION));
		
		// E.g. a controller whose project reports a type other than RELEASED answers without the
		// key, while one without a project falls back to RELEASED and includes it.
		if(EControllerType.RELEASED==type)
		{
			resp_packet.get_body().add(new wString(wDict.KEY,rootInst.getConfig().get_key()));
		}
		
		return resp_packet;
	}
}
