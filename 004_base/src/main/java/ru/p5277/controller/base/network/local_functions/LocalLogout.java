/*
 * Closes the caller's session after a half-second pause and answers OK, also when the request
 * carried no session.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLogout extends Function
{
	public LocalLogout(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public synchronized wPacket parse() throws Exception 
	{
		// The pause happens while this object's monitor is held, since parse is synchronized.
		Thread.sleep(500);
		
		if(null!=sessionId)
		{ 
			rootInst.get_session_manager().close_session(sessionId);
		}
		
		return new wPacket(EProtocolCode.OK);
	}
}
