/*
 * Looks up a handler for a local client's request from the packet and the client's address string.
 * With no handler the reply is UNSUPPORTED, exceptions are logged and answered FAULT, and
 * otherwise the handler's parse result is returned.
 */
package ru.p5277.controller.base.network.local_functions;

import calnera.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

// Local clients' requests (TCP and UDP on CLIENT_PORT); a null answer means no answer
public class LocalFunctionManager
{
	public static wPacket exec(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr) throws Exception
	{
		try
		{
			Function function = Function.get(l_root_inst, l_reqv_packet, l_remote_addr);
			if(null == function)
			{
				return new wPacket(EProtocolCode.UNSUPPORTED);
			}
			// A null from parse is passed through, and UDPServer then sends nothing.
			return function.parse();
		}
		catch(Exception ex)
		{
			l_root_inst.log(ELogType.ERR, ex);
			return new wPacket(EProtocolCode.FAULT);
		}
	}
}
