/*
 * Runs a single command from a logged-in local client against one device of one location. The
 * request gives location, command type, device, channel number and a hex parameter; an unknown
 * location or an unknown or disabled device answers ABSENT. CANCEL clears the channel's queued
 * commands, while other types become a new client Command stamped with the current time. That
 * command goes either to the scenario dispatcher or to the device's own queue.
 */
package ru.p5277.controller.base.network.local_functions;

import calnera.Utils;
import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EDeviceType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wPacket;

public class LocalCommand extends Function 
{
	public LocalCommand(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	
	@Override
	public wPacket parse() throws Exception
	{
		wPacket resp_packet=null;
		if(null==sessionId)
		{
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		
		long location_id = reqvPacket.get_body().get(wDict.LOCATION_ID).getLong();
		ECommandType ect = ECommandType.fromInt(reqvPacket.get_body().get(wDict.TYPE_ID).getInteger());
		long device_id = reqvPacket.get_body().get(wDict.DEVICE_ID).getLong();
		int channel_num = reqvPacket.get_body().get(wDict.NUM).getInteger();
		// The parameter arrives as a hex string and is decoded to raw bytes before any lookup.
		byte[] param = Utils.parseHexBinary( reqvPacket.get_body().get(wDict.PARAM).getString());
		
		Location location = rootInst.getConfig().getProject().get_locations().get(location_id);
		if(null!=location)
		{
			// The device is searched only among this location's devices, so an id from another
			// location answers ABSENT.
			Device device = location.get_devices().get(device_id);
			if(null!=device && device.get_enabled())
			{
				if(ECommandType.CANCEL==ect)
				{
					// Commands of the scenario device are not cancelled from here
					if(!(0==device.get_vendor_id() && EDeviceType.SCENARIO_LAUNCHER.get_id()==device.get_device_id()))
					{
						device.get_commands_container().cancel(channel_num);
					}
				}
				else
				{
					// The command timestamp is the controller's current time in milliseconds.
					Command command = new Command(rootInst,ECommandSource.CLIENT,ect,device_id,channel_num,param,System.currentTimeMillis());
					if(0==device.get_vendor_id() && EDeviceType.SCENARIO_LAUNCHER.get_id()==device.get_device_id() && ECommandType.EXECUTE==command.getType())
					{
						// Use scenario dispatcher
						rootInst.get_scenario_dispatcher().add_command(command);
					}
					else
					{
						// Common command for device
						device.add_command(command);
						// Only direct device commands trigger an inquiry; the dispatcher path does
						// not.
						device.inquiry_request(false);
					}
				}
				// OK is sent for a cancel and for a new command alike, including when a cancel was
				// skipped for the scenario device.
				resp_packet=new wPacket(EProtocolCode.OK);
			}
			else
			{
				resp_packet=new wPacket(EProtocolCode.ABSENT);
			}
		}
		else
		{
			resp_packet=new wPacket(EProtocolCode.ABSENT);
		}
		return resp_packet;
	}
}
