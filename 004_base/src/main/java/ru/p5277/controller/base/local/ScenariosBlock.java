/*
 * Top-level set of scenario groups with a timestamp, built either empty or from a wObject. apply
 * merges this block into the actual block. Groups that differ are put in and reported to the
 * scenario dispatcher, groups missing here are removed and reported, and the actual block then
 * takes this block's timestamp. A negative timestamp marks local edits: locally_modified stores
 * minus the current time and saves the config, and toString prints the absolute value with a
 * marker. The reset methods walk copies of groups and scenarios and reset their rules.
 */
package ru.p5277.controller.base.local;

import calnera.Utils;
import calnera.enums.ELogType;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.controls.DevicesControl;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class ScenariosBlock
{

//-----------------------------------------------------------------------------
//
//  ScenariosBlock

	private c5277_instance root_inst;
	/**
	 * Positive when it comes from the wObject, negative after locally_modified, zero when no
	 * timestamp was read.
	 */
	private long timestamp                                                = 0l;
	private ProjectItemsContainer<ScenarioGroup> scenario_groups;
	/**
	 * False for a block built empty; true for one built from a wObject, even when that wObject had
	 * no timestamp.
	 */
	private boolean enabled = false;

//-----------------------------------------------------------------------------
//
//  ScenariosBlock

	public ScenariosBlock(c5277_instance l_root_inst)
	{
		root_inst       = l_root_inst;
		scenario_groups = new ProjectItemsContainer<ScenarioGroup>(l_root_inst);
	}

	public ScenariosBlock(c5277_instance l_root_inst, wObject l_wobj) throws Exception
	{
		root_inst = l_root_inst;
		
		// Without a TIMESTAMP key no groups are parsed and the timestamp stays 0.
		if(l_wobj.contains(wDict.TIMESTAMP))
		{
			timestamp       = l_wobj.get(wDict.TIMESTAMP).getLong();
			scenario_groups = ScenarioGroup.parse(l_root_inst, l_wobj);
		}
		else
			scenario_groups = new ProjectItemsContainer<ScenarioGroup>(l_root_inst);
		
		enabled = true;
	}

	/**
	 * Returns true if any group was put in, replaced or removed in the actual block.
	 */
	public boolean apply(ScenariosBlock l_actual_scenarios_block) throws Exception
	{
		boolean modified                 = false;
		ScenarioGroup actual_scenario_group;
		ScenarioGroup new_scenario_group;

		// Добавляем/обновляем в актуальный сценарий
		for(ScenarioGroup ng : scenario_groups.values())
		{
			new_scenario_group = ng;

			actual_scenario_group = l_actual_scenarios_block.get_scenario_groups().get(new_scenario_group.getId());

			// An equal result also copies the name onto the actual group, so a rename alone takes
			// effect without replacing the group or setting modified.
			if(!new_scenario_group.equals(actual_scenario_group))
			{
				l_actual_scenarios_block.get_scenario_groups().put(new_scenario_group.getId(), new_scenario_group);

				// Диспетчеру сцен группу добавляем только если она включена
				root_inst.get_scenario_dispatcher().add_groups(new_scenario_group.is_disabled() ? null : new_scenario_group, actual_scenario_group);
				modified = true;
			}
		}

		// Iterates a copy because groups are removed from that same container inside the loop.
		for(ScenarioGroup actual_group : new LinkedList<ScenarioGroup>(l_actual_scenarios_block.get_scenario_groups().values()))
		{
			new_scenario_group = scenario_groups.get(actual_group.getId());

			if(null == new_scenario_group)
			{
				root_inst.get_scenario_dispatcher().add_groups(null, actual_group);

				l_actual_scenarios_block.get_scenario_groups().remove(actual_group.getId());

				modified = true;
			}
		}

		// Applied even when nothing changed; set_timestamp warns if the actual block's timestamp
		// is larger than the incoming one.
		l_actual_scenarios_block.set_timestamp(timestamp);

		return modified;
	}
	
	public void reset()
	{
		for(ScenarioGroup scenario_group : new LinkedList<ScenarioGroup>(scenario_groups.values()))
		{
			for(Scenario scenario : scenario_group.get_scenarios_copy())
				scenario.reset();
		}
	}

	/**
	 * Resets a whole scenario when any DevicesControl among its CONTROL rules contains the device;
	 * other control rule types are skipped.
	 */
	public void reset_triggers_by_control_device(long l_device_id)
	{
		boolean not_contains;
		
		for(ScenarioGroup scenario_group : new LinkedList<ScenarioGroup>(scenario_groups.values()))
		{
			for(Scenario scenario : scenario_group.get_scenarios_copy())
			{
				not_contains = true;
				
				for(ScenarioRule rule : scenario.get_rules_by_group(EScenarioGroup.CONTROL))
				{
					if(rule instanceof DevicesControl)
					{
						if(((DevicesControl)rule).device_contains(l_device_id))
						{
							not_contains = false;
							break;
						}
					}
				}
				
				// not_contains is false here, meaning a matching device was found.
				if(!not_contains)
					scenario.reset();
			}
		}
	}
	
	public boolean equals(ScenariosBlock l_old_obj) throws Exception
	{
		boolean equal;

		equal = true;

		if(null != l_old_obj)
			equal &= scenario_groups.equals(l_old_obj.get_scenario_groups());
		else
			equal = false;

		return equal;
	}
	
	public wObject get_wobjs() throws Exception
	{
		wObject result;
		wArray jscenario_groups;

		result = new wObject(wDict.SCB);
				
		result.add(new wNumber(wDict.TIMESTAMP, timestamp));
		
		jscenario_groups = new wArray(wDict.SCENARIO_GROUPS);

		for(ScenarioGroup scenario_group : new LinkedList<ScenarioGroup>(scenario_groups.values()))
			jscenario_groups.add(scenario_group.get_wobjs());
		
		result.add(jscenario_groups);
		
		return result;
	}

	/**
	 * Returns false and changes nothing when the group still holds scenarios; otherwise it removes
	 * the group and marks the block locally modified, which also saves the config.
	 */
	public boolean remove_group(ScenarioGroup l_sg) throws Exception
	{
		// Удаляем группу, только если она пуста
		if(!l_sg.get_scenarios().isEmpty())
			return false;

		scenario_groups.remove(l_sg.getId());
		locally_modified();

		return true;
	}
	
	/**
	 * Marks a local edit by storing the current time negated, so 5000 becomes -5000, and then
	 * persists the config.
	 */
	public void locally_modified() throws Exception
	{
		// При локальном изменении время становится отрицательным
		timestamp = root_inst.get_current_time() * -1l;

		root_inst.getConfig().save();
	}

//-----------------------------------------------------------------------------
//
//  Properties
	
	public long get_timestamp()
	{
		return timestamp;
	}
	
	public void set_timestamp(long l_timestamp)
	{
		// A negative local timestamp is always below a positive server value, so this warning
		// fires only when the local value is larger, for example 900 replaced by 800.
		if(timestamp > l_timestamp)
			root_inst.log(ELogType.WRN, "ScenarioBlock local timestamp > server timestamp:" + l_timestamp + "->" + timestamp);
		
		timestamp = l_timestamp;
	}
	
	public ProjectItemsContainer<ScenarioGroup> get_scenario_groups()
	{
		return scenario_groups;
	}

	/**
	 * Asks every group to stop, makes the dispatcher act at once, and only after that marks the
	 * block as disabled.
	 */
	public void disable()
	{
		for(ScenarioGroup scenario_group : scenario_groups.values())
			scenario_group.set_state(EScenarioGroupState.STOP_REQUEST);
		
		root_inst.get_scenario_dispatcher().force();
		
		enabled = false;
	}
	
	public boolean is_disabled()
	{
		return !enabled;
	}
	
	@Override
	public String toString()
	{
		// Prints the absolute time, so a locally modified block shows the same time as its negated
		// value plus the marker.
		return this.getClass().getSimpleName() + " " + Utils.Timestamp2Str(Math.abs(timestamp)) + (timestamp < 0 ? " [locally modified]" : "") +
		       ", items:" + Integer.toString(scenario_groups.size());
	}
	
}
