/*
 * Emulates a switchable device whose channel on/off states exist only in memory and are persisted
 * in a VS variable named channel_states_0x plus the device id in hex. The state map is loaded
 * lazily from that variable on the first inquiry or command. Each command updates the map, and
 * then the list of channels that are on is written back. inquiry_request reports every known
 * channel as a CNTR_PORT measure in a fresh datashot and then forces the communicator.
 */
package ru.p5277.controller.base.local;

import calnera.Utils;
import calnera.enums.ELogType;
import calnera.enums.EMeasureType;
import calnera.enums.ENetworkStatus;

import java.util.Collection;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioBlockerDevice extends Device
{

//-----------------------------------------------------------------------------
//
//  ScenarioBlockerDevice

	private static final String VAR_NAME                     = "channel_states";
	
	/**
	 * Maps channel number to on/off; stays null until the first inquiry or command loads it from
	 * the stored variable.
	 */
	private HashMap<Integer, Boolean> channel_states         = null;
	
//-----------------------------------------------------------------------------
//
//  ScenarioBlockerDevice
	
	public ScenarioBlockerDevice(c5277_instance l_root_inst,
	                             Project l_project,
	                             Location l_location,
	                             wObject l_wobj,
	                             HashMap<String, Device> l_pnps) throws Exception
	{
		super(l_root_inst, l_project, l_location, l_wobj, l_pnps);
	}
	
//-----------------------------------------------------------------------------
//
//  Device
	
	@Override
	public void inquiry_request(boolean l_frequent, boolean l_forced)
	{
		if(null == channel_states)
			init_channel_states();

		// Формирование datashot из текущих состояний каналов
		Boolean state;
		Datashot datashot = new Datashot(root_inst);
		datashot.set_network_status(ENetworkStatus.OK);
		
		for(int key : channel_states.keySet())
		{
			state = channel_states.get(key);
			// The measure id packs the channel into the top byte, so channel 3 gives the CNTR_PORT
			// id plus 50331648; a null state is reported as off.
			datashot.get_measures().put(EMeasureType.CNTR_PORT.get_id() + (key << 24), state == null ? false : state);
		}
		set_datashot(datashot);

		root_inst.getCommunicator().force();
	}
	
	@Override
	public void add_commands(Collection<Command> l_commands)
	{
		for(Command command : l_commands)
			add_command(command);
	}

	@Override
	public void add_command(Command l_command)
	{
		if(null == channel_states)
			init_channel_states();
		
		// Управление "состоянием"
		Boolean old_state = channel_states.get(l_command.get_channel_num());
		boolean new_state = false;
		
		switch(l_command.getType())
		{
			case TURN_ON:   new_state = true;  break;
			case TURN_OFF:  new_state = false; break;
			// SWITCH treats an unknown channel as off, so it turns on; any other command type sets
			// the channel off.
			case SWITCH:    new_state = null == old_state || !old_state; break;
			default:        break;
		}
		
		channel_states.put(l_command.get_channel_num(), new_state);
		l_command.set_result(true);
		// The result is marked successful before the command is passed to the base class, and only
		// then is the on-channel list persisted.
		super.add_command(l_command);
		
		try
		{
			StringBuilder sb = new StringBuilder();
			for(int key : channel_states.keySet())
			{
				Boolean state = channel_states.get(key);
				if(null != state && state)
					sb.append(key).append(",");
			}
			if(0 != sb.length())
				sb.deleteCharAt(sb.length() - 1);
			root_inst.getVS().writeVar(VAR_NAME + "_0x" + Utils.Long2Hex(id), sb.toString());
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
	}
	
	private synchronized void init_channel_states()
	{
		channel_states = new HashMap<Integer, Boolean>();
		String states;
		
		try
		{
			// Only channels that are on are stored, so every parsed number is set to true; a read
			// or parse error is logged and keeps whatever entries were parsed before it.
			states = root_inst.getVS().readVar(VAR_NAME + "_0x" + Utils.Long2Hex(id));
			
			if(null != states)
				for(String key : states.split(","))
					channel_states.put(Integer.parseInt(key), true);
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
	}
	
//-----------------------------------------------------------------------------
//
//  ScenarioBlockerDevice
	
	public Boolean get_channel_state(int l_channel_num)
	{
		// Returns null both before the map is loaded and for a channel it has never seen.
		return null == channel_states ? null : channel_states.get(l_channel_num);
	}
}
