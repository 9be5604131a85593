/*
 * Dispatches a request packet from the server by its protocol code. INFORM is answered with the
 * result of Inform's parse, and any other code is logged and answered UNSUPPORTED. An exception,
 * including one from parsing, is logged and turned into a FAULT reply.
 */
package ru.p5277.controller.base.network.functions;

import calnera.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

// The server's requests over the WClient link
public class FunctionManager
{
	public static wPacket exec(c5277_instance l_root_inst, wPacket l_reqv_packet) throws Exception
	{
		try
		{
			switch(EProtocolCode.fromId(l_reqv_packet.get_code()))
			{
				case INFORM:
					return new Inform(l_root_inst, l_reqv_packet).parse();
				default:
					// Masking with 0xFFFF logs the low 16 bits of the code as an unsigned number.
					l_root_inst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(l_reqv_packet.get_code() & 0xFFFF));
					return new wPacket(EProtocolCode.UNSUPPORTED);
			}
		}
		catch(Exception ex)
		{
			l_root_inst.log(ELogType.ERR, ex);
			return new wPacket(EProtocolCode.FAULT);
		}
	}
}
