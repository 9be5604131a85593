/*
 * Sets a new name and comment on a project device for a logged-in local client, answering
 * INVALID_SESSION, INVALID_PARAMS, ABSENT or OK.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDeviceRename extends Function {

	public LocalDeviceRename(c5277_instance rootInst, wPacket reqvPacket, String remoteAddr) {
		super(rootInst, reqvPacket, remoteAddr);
	}

	@Override
	public synchronized wPacket parse() throws Exception {
		if (null == sessionId) {
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		
		Long deviceId = reqvPacket.get_body().get(wDict.ID).getLong();
		String name = reqvPacket.get_body().get(wDict.NAME).getString();
		String comment = reqvPacket.get_body().get(wDict.COMMENT).getString();
		
		// All three fields are checked before anything changes, so a missing field never leaves
		// the device with a new name but an old comment.
		if (null == deviceId || null == name || null == comment) {
			return new wPacket(EProtocolCode.INVALID_PARAMS);
		}
		
		// The lookup goes through the whole project, not one location.
		Device device = rootInst.getConfig().getProject().getDevice(deviceId);
		if (null == device) {
			return new wPacket(EProtocolCode.ABSENT);
		}
		
		device.setName(name);
		device.setComment(comment);
		
		return new wPacket(EProtocolCode.OK);
	}
}
