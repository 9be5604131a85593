package ru.p5277.controller.base.network.functions;

import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

// A request the server sends over the controller's link
public abstract class Function
{
	protected c5277_instance root_inst;
	protected wPacket reqv_packet;

	public Function(c5277_instance l_root_inst, wPacket l_reqv_packet)
	{
		root_inst = l_root_inst;
		reqv_packet = l_reqv_packet;
	}

	public abstract wPacket parse() throws Exception;
}
