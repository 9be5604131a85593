/*
 * One typed scenario parameter: an integer type id, the EScenarioType resolved from it once at
 * construction, and a string value, all read from a wObject. get_wobjs writes back the id, the raw
 * type id and the value. equals compares the resolved type and the value, treating two null values
 * as equal.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ScenarioParam extends ProjectItem<ScenarioParam>
{

//-----------------------------------------------------------------------------
//
//  ScenarioParam

	private Scenario scenario;
	/**
	 * Raw number kept alongside the resolved type; serialization and toString use this value.
	 */
	private int type_id;
	private EScenarioType type;
    private String value;
	
//-----------------------------------------------------------------------------
//
//  ScenarioParam

	public ScenarioParam(c5277_instance l_root_inst, Scenario l_scenario, wObject l_wobj)
	{
		super(l_root_inst, null, l_wobj);
		
		scenario = l_scenario;
		type_id  = l_wobj.get(wDict.TYPE_ID).getInteger();
		type     = EScenarioType.fromInt(type_id);
        value    = l_wobj.get(wDict.VALUE).getString();
	}

	public static ProjectItemsContainer parse(c5277_instance l_root_inst,
                                              wObject l_wobj,
                                              Scenario l_scenario) throws Exception
	{
		ProjectItemsContainer<ScenarioParam> result = new ProjectItemsContainer<ScenarioParam>(l_root_inst);
		ScenarioParam item;
		
		// Reads the PARAMS array of the scenario's wObject and keys each parameter by its own id.
		for(wObject w_item : l_wobj.get(wDict.PARAMS).getItems())
		{
			item = new ScenarioParam(l_root_inst, l_scenario, w_item);
			result.put(item.getId(), item);
		}
		
		return result;
	}

	@Override
	public wObject get_wobjs() throws Exception
	{
		wObject result;
		
		result = new wObject();
		
		result.add(new wNumber(wDict.ID, id));
		result.add(new wNumber(wDict.TYPE_ID, type_id));
		result.add(new wString(wDict.VALUE, value));
		
		return result;
	}

	@Override
	public boolean equals(ProjectItem l_old) throws Exception
	{
		boolean equal;
		ScenarioParam sp;

		equal = true;
		sp    = (ScenarioParam) l_old;

		// l_old is tested here rather than sp; casting null succeeds, so a null argument reaches
		// the else branch.
		if(null != l_old)
		{
		   equal &= type == sp.get_type();
		   // Null-safe equality: both null counts as equal, exactly one null counts as different,
		   // otherwise String.equals decides.
		   equal &= (null == value && null == sp.getValue()) || (null != value && null != sp.getValue() && value.equals(sp.getValue()));
		}
		else
			equal = false;

		return equal;
	}
	
	public EScenarioType get_type()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		// For type id 3 and value "42" gives the type name followed by "[3]:42"; a null or empty
		// value leaves nothing after the colon.
		return type.toString() + "[" + Integer.toString(type_id) + "]:" + (null != value && !value.isEmpty() ? value : "");
	}

}
