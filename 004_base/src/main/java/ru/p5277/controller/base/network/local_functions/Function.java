/*
 * Turns one incoming protocol packet into a request handler. The static get maps the packet's code
 * to a handler subclass. The shared constructor stores the controller instance, the packet and the
 * sender address, derives the bare IP, and keeps the session id only when the session manager's
 * alive_update accepts it. The caller then runs parse() on the returned handler to build the reply
 * packet.
 */
package ru.p5277.controller.base.network.local_functions;

import calnera.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function 
{
    /**
     * Returns null, after logging, for any code without a case, so callers must check the result
     * before calling parse(). The code is masked to 16 bits for the log, so a code of -2 is logged
     * as 65534.
     */
    public static Function get(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr) 
    {
    	switch(EProtocolCode.fromId(l_reqv_packet.get_code())) 
		{
			case CNTR_ORDER:
				return(new LocalOrder(l_root_inst,l_reqv_packet,l_remote_addr));
			case PROJECT_READ:
				return(new LocalProjectRead(l_root_inst, l_reqv_packet, l_remote_addr));
			case PROJECT_APPLY:
				return(new LocalProjectApply(l_root_inst, l_reqv_packet, l_remote_addr));
			case SCENARIO_GROUP_HEADERS:
				return(new LocalScenarioGroupHeaders(l_root_inst, l_reqv_packet, l_remote_addr));
			case SCENARIO_GROUP_GET:
				return(new LocalScenarioGroupGet(l_root_inst, l_reqv_packet, l_remote_addr));
			case SCENARIO_GROUP_DELETE:
				return(new LocalScenarioGroupDel(l_root_inst, l_reqv_packet, l_remote_addr));
			case SCENARIO_GROUP_APPLY:
				return(new LocalScenarioGroupApply(l_root_inst, l_reqv_packet, l_remote_addr));
			case CNTR_DISCOVERY:
				return(new LocalDiscovery(l_root_inst, l_reqv_packet, l_remote_addr));
			case LOGIN:
				return(new LocalLogin(l_root_inst, l_reqv_packet, l_remote_addr));
			case LOCATION_SELECT:
				return(new LocalLocationSelect(l_root_inst, l_reqv_packet, l_remote_addr));
			case CNTR_DATA_GET:
				return(new LocalDataGet(l_root_inst, l_reqv_packet, l_remote_addr));
			case COMMAND:
				return(new LocalCommand(l_root_inst, l_reqv_packet, l_remote_addr));
			case LOGOUT:
				return(new LocalLogout(l_root_inst, l_reqv_packet, l_remote_addr));
			case DEVICE_RENAME:
				return(new LocalDeviceRename(l_root_inst, l_reqv_packet, l_remote_addr));
			case DEVICE_REPLACE:
				return(new LocalDeviceReplace(l_root_inst, l_reqv_packet, l_remote_addr));
			case ECHO:
				return(new LocalEcho(l_root_inst, l_reqv_packet, l_remote_addr));
			default:l_root_inst.log(ELogType.ERR, "Not supported request code: "+ Integer.toString(l_reqv_packet.get_code()&0xFFFF));
		}
		return(null);
	}

	protected c5277_instance rootInst;
    protected wPacket reqvPacket;
    protected String remote_addr;
	
	/**
	 * Stays empty when remote_addr is empty.
	 */
	protected String ip_addr = "";
	/**
	 * Null means the request carried no session id or the session manager rejected it; subclasses
	 * test it before doing any work.
	 */
	protected Long sessionId = null;
	
	public Function(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		this.rootInst = l_root_inst;
		this.reqvPacket = l_reqv_packet;
		this.remote_addr = l_remote_addr;
		if(!remote_addr.isEmpty())
			this.ip_addr = remote_addr.substring(1).split(":")[0];
				
		if(l_reqv_packet.get_body().contains(wDict.SESSION_ID))
		{
			Long tmp = l_reqv_packet.get_body().get(wDict.SESSION_ID).getLong();
			if(null!=tmp && rootInst.get_session_manager().alive_update(tmp))
			{
				this.sessionId=tmp;
			}
		}
	}
	
	public abstract wPacket parse() throws Exception;
}
