/*
 * Moves a project device to another place id for a client holding a live session, answering
 * INVALID_SESSION, INVALID_PARAMS, ABSENT or OK.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDeviceReplace extends Function
{
	public LocalDeviceReplace(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public synchronized wPacket parse() throws Exception 
	{		
		if(null==sessionId)
		{
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		
		Long device_id = reqvPacket.get_body().get(wDict.ID).getLong();
		Long place_id = reqvPacket.get_body().get(wDict.PLACE_ID).getLong();
		
		if (null == device_id) {
			return new wPacket(EProtocolCode.INVALID_PARAMS);
		}
		
		// Looks the device up in the current project; an unknown id gives ABSENT and nothing is
		// changed.
		Device device = rootInst.getConfig().getProject().getDevice(device_id);
		if (null == device) {
			return new wPacket(EProtocolCode.ABSENT);
		}
		// The place id is passed to the device exactly as read from the body; only the device id
		// was checked.
		device.setPlaceId(place_id);

		return new wPacket(EProtocolCode.OK);
	}
}
