/*
 * Holds one scenario read from a wObject: its disabled flag, name, comment and parameters, plus
 * the rule objects built from those parameters. The constructor parses the parameters first. It
 * then matches each parameter's type group id against seven EScenarioGroup values and asks the
 * matching factory for a rule, keeping non-null results keyed by parameter id. get_wobjs writes
 * the scenario back out without rules, which are rebuilt from params on every parse. equals
 * decides whether an existing scenario can be kept. update_dms keeps the latest and the previous
 * device measure maps side by side.
 */
package ru.p5277.controller.base.local;

import calnera.enums.ELogType;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.factors.SExternalFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.local.scenarios.triggers.SRTrigger;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Scenario extends ProjectItem<Scenario>
{

//-----------------------------------------------------------------------------
//
//  Scenario

	private ScenarioGroup scenario_group;

    private boolean disabled;
	private String name;
	private String comment;
	/**
	 * Parameters keyed by their own ids; every rule in the map below is built from one of these.
	 */
	private ProjectItemsContainer<ScenarioParam> params;

	// Правила и состояния приемников параметров
	private HashMap<Long, ScenarioRule> rules = new HashMap<>();

	/**
	 * Map from the call before last to update_dms; stays null until update_dms has been called
	 * twice.
	 */
	private HashMap<Long, DeviceMeasures> old_dms = null;
	/**
	 * Map from the last update_dms call, or null before the first call.
	 */
	private HashMap<Long, DeviceMeasures> dms = null;
	
//-----------------------------------------------------------------------------
//
//  Scenario

	public Scenario(c5277_instance l_root_inst, ScenarioGroup l_scenario_group, wObject l_wobj) throws Exception
	{
		super(l_root_inst, null, l_wobj);

		scenario_group                = l_scenario_group;
        disabled                      = l_wobj.get(wDict.DISABLED).getBoolean();
		name                          = l_wobj.get(wDict.NAME).getString();
		comment                       = l_wobj.get(wDict.COMMENT).getString();
		// Must run before the loop below, which builds the rules from these params; passing this
		// lets each parameter point back to this scenario.
		params                        = ScenarioParam.parse(l_root_inst, l_wobj, this);
		
		for (ScenarioParam param : params.values())
		{
			// Each group has its own if rather than an else-if chain. A factory returning null
			// leaves that parameter without a rule, so rules may hold fewer entries than params.
			if(EScenarioGroup.REASON.get_id() == param.get_type().get_group_id())
			{
				// Reason, condition and control factories also receive this scenario; the other
				// factories get only the root instance and the parameter.
				SRReason reason = SRReason.get(l_root_inst, this, param);
				
				if(null != reason)
					rules.put(param.getId(), reason);
			}

			if(EScenarioGroup.EXTERNAL_FACTORS.get_id() == param.get_type().get_group_id())
			{
				SExternalFactor external_factor = SExternalFactor.get(l_root_inst, param);
				
				if(null != external_factor)
					rules.put(param.getId(), external_factor);
			}

			if(EScenarioGroup.PERIOD.get_id() == param.get_type().get_group_id())
			{
				SRPeriod period = SRPeriod.get(l_root_inst, param);
				
				if(null != period)
					rules.put(param.getId(), period);
			}
			
			if(EScenarioGroup.CONDITION.get_id() == param.get_type().get_group_id())
			{
				SRCondition condition = SRCondition.get(l_root_inst, this, param);
				
				if(null != condition)
					rules.put(param.getId(), condition);
			}
			
			if(EScenarioGroup.TRIGGER.get_id() == param.get_type().get_group_id())
			{
				SRTrigger trigger = SRTrigger.get(l_root_inst, param);
				
				if(null != trigger)
					rules.put(param.getId(), trigger);
			}
			
			if(EScenarioGroup.INFORM.get_id() == param.get_type().get_group_id())
			{
				SRInform inform = SRInform.get(l_root_inst, param);
				
				if(null != inform)
					rules.put(param.getId(), inform);
			}
			
			if(EScenarioGroup.CONTROL.get_id() == param.get_type().get_group_id())
			{
				SRControl control = SRControl.get(l_root_inst, this, param);
				
				if(null != control)
					rules.put(param.getId(), control);
			}
			
		}
	}

	/**
	 * One Scenario per item of the SCENARIOS array, all tied to the same group and keyed by id; an
	 * exception from any item's constructor aborts the whole parse.
	 */
	public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, ScenarioGroup l_scenario_group) throws Exception
	{
		ProjectItemsContainer<Scenario> result = new ProjectItemsContainer<Scenario>(l_root_inst);
		Scenario item;
		
		for(wObject w_item : l_wobj.get(wDict.SCENARIOS).getItems())
		{
			item = new Scenario(l_root_inst, l_scenario_group, w_item);
			result.put(item.getId(), item);
		}
		
		return result;
	}

	@Override
	public wObject get_wobjs() throws Exception
	{
		wObject result;
		
		result = new wObject();
		
		// Keys mirror those read in the constructor, so parsing this output rebuilds an equivalent
		// scenario and its rules.
		result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.DISABLED, disabled));
		result.add(new wString(wDict.NAME, name));
		result.add(new wString(wDict.COMMENT, comment));
		
		wArray w_params = new wArray(wDict.PARAMS);
		
		for(ScenarioParam scenario_param : params.values())
			w_params.add(scenario_param.get_wobjs());

		result.add(w_params);
		
		return result;
	}
	
	public ProjectItemsContainer<ScenarioParam> get_params()
	{
		return params;
	}
	
	/**
	 * Compares type ids rather than enum references and stops at the first match in params'
	 * iteration order; returns null when no parameter has that type.
	 */
	public ScenarioParam get_param_by_type(EScenarioType l_type)
	{
		ScenarioParam result = null;
		
		for(ScenarioParam param : params.values())
		{
			if(param.get_type().get_id() == l_type.get_id())
			{
				result = param;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Keyed by type id, so if two parameters share a type, the value seen later in iteration wins.
	 */
	public HashMap<Integer, String> get_params_map()
	{
		HashMap<Integer, String> result = new HashMap<>();
		
		for(ScenarioParam param : params.values())
			result.put(param.get_type().get_id(), param.getValue());
		
		return result;
	}
	
	public String get_name()
	{
		return name;
	}

	public String get_comment()
	{
		return comment;
	}

	// Возвращает список правил блока
	public LinkedList<ScenarioRule> get_rules_by_group(EScenarioGroup l_group)
	{
		// Filters on each rule's own parameter group, which is the same group that chose the
		// factory in the constructor.
		LinkedList<ScenarioRule> result = new LinkedList<ScenarioRule>();
		
		for(ScenarioRule rule : rules.values())
		{
			if(l_group.get_id() == rule.get_param().get_type().get_group_id())
				result.add(rule);
		}
		
		return result;
	}
	
	// Сброс состояния всех приемников параметров
	public void reset()
	{
		root_inst.log(ELogType.INF, toString(), "Сброс триггеров");
		
		// Iterates a snapshot of the rule values, so the loop does not walk the live map while
		// each rule resets.
		for(ScenarioRule sr : new LinkedList<ScenarioRule>(rules.values()))
		{
			sr.reset();
		}
	}

	public boolean is_disabled()
	{
		return disabled;
	}

	public void set_disabled(boolean l_disabled)
	{
		disabled = l_disabled;
	}

	public void set_name(String l_name)
	{
		name = l_name;
	}

	public void set_comment(String l_comment)
	{
		comment = l_comment;
	}

	@Override
	public String toString()
	{
		// Gives "[12]Pump", or "[12]Pump(night)" when a comment is set; comment must not be null
		// or isEmpty throws.
		return "[" + Long.toString(id) + "]" + name + (comment.isEmpty() ? "" : "(" + comment + ")");
	}
	
	/**
	 * True only for a non-null Scenario with the same disabled flag and equal params; a
	 * non-Scenario argument makes the cast throw ClassCastException.
	 */
	@Override
	public boolean equals(ProjectItem l_old) throws Exception
	{
		boolean equal;
		Scenario scenario;

		equal    = true;
		scenario = (Scenario) l_old;

		if(null != scenario)
		{
			equal &= disabled == scenario.is_disabled();
			// Name and comment are left out of the comparison on purpose of this check, so
			// text-only edits still count as equal.
			equal &= params.equals(scenario.get_params());
		}
		else
			equal = false;

		if(equal)
		{
			// Апдейтим на лету
			scenario.set_name(name);
			// On a match the old object is kept, and the new name and comment are copied into it
			// in place.
			scenario.set_comment(comment);
		}
		
		return equal;
	}
	
	public ScenarioGroup get_scenario_group()
	{
		return scenario_group;
	}
	
	public void update_dms(HashMap<Long, DeviceMeasures> l_dms)
	{
		// Shifts the maps: after calls with A and then B, old_dms is A and dms is B.
		old_dms = dms;
		dms = l_dms;
	}
	
	public HashMap<Long, DeviceMeasures> get_old_dms()
	{
		return old_dms;
	}
	
	public HashMap<Long, DeviceMeasures> get_dms()
	{
		return dms;
	}
	
}
