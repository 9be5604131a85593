/*
 * Applies a server inform packet to the controller, handling each optional body key in turn:
 * controller type, project and scenarios timestamps, license, orders and per-location device
 * commands. Device commands are first collected into one list per device id, each list ordered by
 * timestamp, and only then handed to the project's devices. Scenario launcher EXECUTE commands are
 * also forwarded to the scenario dispatcher. If every step succeeds the communicator is forced and
 * OK is returned; any Exception is logged, turns the reply into FAULT, and skips the force call.
 */
package ru.p5277.controller.base.network.functions;

import calnera.enums.ECommandType;
import calnera.enums.ELogType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EDeviceType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class Inform extends Function 
{
	public Inform( c5277_instance l_root_inst, wPacket l_reqv_packet )
	{
		super(l_root_inst, l_reqv_packet);
	}
	
	@Override
	public wPacket parse() throws Exception
	{
		wPacket result = new wPacket(EProtocolCode.OK);
		try
		{
			wObject body = reqv_packet.get_body();
			if(body.contains(wDict.TYPE_ID))
			{
				EControllerType new_ect = EControllerType.fromInt(body.get(wDict.TYPE_ID).getInteger());
				// Without a loaded project the current type counts as RELEASED, so a RELEASED type
				// reported before any project exists is not a change and does not reset the
				// config.
				EControllerType old_ect = null==root_inst.getConfig().getProject()?EControllerType.RELEASED:root_inst.getConfig().getProject().get_controller().get_type();
				if(new_ect!=old_ect)
				{
					root_inst.log(ELogType.INF,"Controller type changed:"+old_ect+"->"+new_ect);
					
					if(EControllerType.RELEASED==new_ect)
					{
						// Only a switch to RELEASED clears the configuration; other type changes
						// are just logged.
						root_inst.getConfig().reset();
					}
				}
			}
			if(body.contains(wDict.PROJECT_TIMESTAMP))
			{
				root_inst.getCommunicator().set_server_project_timestamp(body.get(wDict.PROJECT_TIMESTAMP).getLong());
			}
			if(body.contains(wDict.SCENARIOS_TIMESTAMP))
			{
				root_inst.getCommunicator().set_server_scenarios_timestamp(body.get(wDict.SCENARIOS_TIMESTAMP).getLong());
			}
			if(reqv_packet.get_body().contains(wDict.LICENSE))
			{
				// The license is stored against the current project's timestamp, so it is dropped
				// when no project is loaded.
				if(null!=root_inst.getConfig().getProject())	root_inst.getConfig().set_license((byte[])reqv_packet.get_body().get(wDict.LICENSE).get_value(),root_inst.getConfig().getProject().get_timestamp());
			}
			if(reqv_packet.get_body().contains(wDict.ORDERS))
			{
				wArray w_orders=(wArray)reqv_packet.get_body().get(wDict.ORDERS);
				for(wObject w_order:w_orders.getItems())
				{
					// get_order can yield null, and such entries are skipped; the rest run in
					// array order.
					Order order=Order.get_order(root_inst, w_order);
					if(null!=order)
					{
						root_inst.log("Executing "+order.toString());
						order.exec();
					}
				}
			}
			if(reqv_packet.get_body().contains(wDict.LOCATIONS))
			{
				// Keyed by device id, so a device listed under several locations ends up with one
				// merged command list.
				HashMap<Long,LinkedList<Command>> commands_by_device_id = new HashMap<Long,LinkedList<Command>>();
				wArray w_locations=(wArray)reqv_packet.get_body().get(wDict.LOCATIONS);
				for(wObject w_location:w_locations.getItems())
				{
					if(w_location.contains(wDict.DEVICES))
					{
						for(wObject jdevice:w_location.get(wDict.DEVICES).getItems())
						{
							long device_id=jdevice.get(wDict.ID).getLong();
							wArray w_commands=(wArray)jdevice.get(wDict.COMMANDS);
							
							LinkedList<Command> commands=commands_by_device_id.get(device_id);
							if(null==commands)
							{
								commands = new LinkedList<Command>();
								commands_by_device_id.put(device_id,commands);
							}
							
							for(wObject w_command:w_commands.getItems()) 
							{
								Command command = new Command(root_inst,w_command);
								commands.add(command);
							}

							// Sorting after each device entry keeps the merged list ordered by
							// timestamp; e.g. commands stamped 30 and 10 from one location and 20
							// from another end as 10, 20, 30.
							Collections.sort(commands,new Comparator<Command>()
							{
								public int compare(Command l_item1, Command l_item2) 
								{
							        return Long.compare(l_item1.get_timestamp(),l_item2.get_timestamp());
							    }
							});
						}
					}
				}
				
				if(null!=root_inst.getConfig().getProject())
				{
					for(Long device_id:commands_by_device_id.keySet())
					{
						Device device = root_inst.getConfig().getProject().get_devices().get(device_id);
						if(null!=device)
						{
							LinkedList<Command> commands=commands_by_device_id.get(device_id);
							if(!commands.isEmpty())
							{
								LinkedList<Command> commands_for_sd=new LinkedList<Command>();
								// Adding commands and picking scenario ones happen under the lock
								// of the device's command container; the dispatcher call runs
								// after the lock is released.
								synchronized (device.get_commands_container()) 
								{
									device.add_commands(commands);
									for(Command command:commands)
									{
										// Append commands to scenario dispatcher
										if(0==device.get_vendor_id() && EDeviceType.SCENARIO_LAUNCHER.get_id()==device.get_device_id() && ECommandType.EXECUTE==command.getType())
										{
											commands_for_sd.add(command);
										}
									}
								}
								// Receives an empty list when the device is not a scenario
								// launcher or none of its commands is EXECUTE.
								root_inst.get_scenario_dispatcher().add_commands(commands_for_sd);
								// The device is asked for an inquiry once its new commands are
								// queued.
								device.inquiry_request(false);
							}
						}
						else
						{
							root_inst.log(ELogType.ERR,"!!! Inform function, parsing command failure - device is null<"+" device_id:"+device_id);
						}
					}
				}
				else
				{
					root_inst.log(ELogType.ERR,"!!! Inform function, parsing command failure - project is null");
				}
			}
			// Reached only when no step above threw.
			root_inst.getCommunicator().force();
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
			result = new wPacket(EProtocolCode.FAULT);
		}
		return result;
	}
}
