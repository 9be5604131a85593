/*
 * A named, location-bound group of scenarios read from a wObject, with a runtime state that starts
 * at NEW. The constructor reads its own fields, then builds its scenarios through Scenario.parse,
 * passing itself as their group. get_wobj writes the header fields, and the scenarios too when
 * full output is asked for. equals decides whether an existing group can be kept, updating only
 * its name in place.
 */
package ru.p5277.controller.base.local;

import calnera.enums.ELogType;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ScenarioGroup extends ProjectItem<ScenarioGroup>
{

//-----------------------------------------------------------------------------
//
//  ScenarioGroup

	private long location_id;
	private String name;
	private boolean disabled;
	private ProjectItemsContainer<Scenario> scenarios;
	
	/**
	 * Runtime-only state: not serialized and not compared in equals; changed only through
	 * set_state, which logs each transition.
	 */
	private EScenarioGroupState state = EScenarioGroupState.NEW;
	
//-----------------------------------------------------------------------------
//
//  ScenarioGroup

	public ScenarioGroup(c5277_instance l_root_inst, wObject l_wobj) throws Exception
	{
		super(l_root_inst, null, l_wobj);

		location_id = l_wobj.get(wDict.LOCATION_ID).getLong();
		name        = l_wobj.get(wDict.NAME).getString();
		disabled    = l_wobj.get(wDict.DISABLED).getBoolean();
		scenarios   = Scenario.parse(l_root_inst, l_wobj, this);
	}

	/**
	 * One group per item of the SCENARIO_GROUPS array, keyed by its id.
	 */
	public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj) throws Exception
	{
		ProjectItemsContainer<ScenarioGroup> result = new ProjectItemsContainer<ScenarioGroup>(l_root_inst);
		ScenarioGroup item;
		
		for(wObject w_item : l_wobj.get(wDict.SCENARIO_GROUPS).getItems())
		{
			item = new ScenarioGroup(l_root_inst, w_item);
			result.put(item.getId(), item);
		}
		
		return result;
	}

	@Override
	public wObject get_wobjs() throws Exception
	{
		return get_wobj(true);
	}

	/**
	 * With l_full false the SCENARIOS array is left out and only the four header fields are
	 * written.
	 */
	public wObject get_wobj(boolean l_full) throws Exception
	{
		wObject result;
		
		result = new wObject();
		result.add(new wNumber(wDict.ID, id));
		result.add(new wNumber(wDict.LOCATION_ID, location_id));
		result.add(new wString(wDict.NAME, name));
		result.add(new wNumber(wDict.DISABLED, disabled));

		if(l_full)
		{
			wArray w_scenarios = new wArray(wDict.SCENARIOS);
			
			for(Scenario scenario : scenarios.values())
				w_scenarios.add(scenario.get_wobjs());

			result.add(w_scenarios);
		}
		
		return result;
	}
	
	/**
	 * Compares disabled, location_id and the scenario containers; the name is not compared, and on
	 * a match it is copied into sg.
	 */
	@Override
	public boolean equals(ProjectItem l_old) throws Exception
	{
		boolean equal;
		ScenarioGroup sg;

		equal = true;
		sg    = (ScenarioGroup) l_old;

		if(null != sg)
		{
			equal &= disabled == sg.is_disabled();
			equal &= location_id == sg.get_location_id();
			equal &= scenarios.equals(sg.get_scenarios());
		}
		else
			equal = false;

		if(equal)
		{
			// Апдейтим на лету
			sg.set_name(name);
		}

		return equal;
	}
	
	public void set_name(String l_name)
	{
		name = l_name;
	}
	
	public boolean is_disabled()
	{
		return disabled;
	}
	
	public ProjectItemsContainer<Scenario> get_scenarios()
	{
		return scenarios;
	}
	
	public long get_location_id()
	{
		return location_id;
	}
	
	public EScenarioGroupState get_state()
	{
		return state;
	}
	
	public void set_state(EScenarioGroupState l_state)
	{
		// Logged before the assignment so the message shows the old state, then the new one, for
		// example NEW->STOP_REQUEST.
		root_inst.log(ELogType.DBG, toString(), "Change state: " + state.toString() + "->" + l_state.toString());
		state = l_state;
	}
	
	/**
	 * Returns a separate list, so callers can loop over scenarios while the container itself
	 * changes.
	 */
	public LinkedList<Scenario> get_scenarios_copy()
	{
		return new LinkedList<Scenario>(scenarios.values());
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + " " + name;
	}
	
}
