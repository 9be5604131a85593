/*
 * Stops other scenarios named by id in this control's parameter. The constructor parses a
 * comma-separated id list and skips blank pieces. For each id found in the given container, order
 * calls inform_stop on every rule in that scenario's INFORM group. When scenario logging is on, it
 * appends the stopped scenarios to the caller's builder, separated by commas.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import calnera.enums.ELogType;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;

public class ScenariosStopControl extends SRControl {
	private HashSet<Long> scenario_ids;
	private Scenario scenario;
	
	public ScenariosStopControl(c5277_instance l_root_inst,Scenario l_scenario,ScenarioParam l_param) {
		super(l_root_inst,l_param);
		
		this.scenario_ids = new HashSet<>();
		scenario = l_scenario;
		
		try {
			// For example ",4,7," yields ids 4 and 7; the empty first and last pieces are skipped.
			String[] scenarios_parts = param.getValue().split(",");
			for(String scenario_part:scenarios_parts)		
				if(!scenario_part.trim().isEmpty()) // иногда попадаются перый и последний лишние элементы
					scenario_ids.add(Long.valueOf(scenario_part));
		}
		catch (Exception ex) { // если не сработал парсинг параметра
			// The log names the owning scenario, so a bad parameter can be traced to it.
			l_root_inst.log(ELogType.ERR, "scenario:" + l_scenario.toString(), ex);
		}
	}
	
	public boolean validate(ScenarioParam l_param){
		boolean valid = true;
		
		return valid;
	}
	
	// находим все задействованные сценарии для остановки
	public void order(c5277_instance l_root_inst,ProjectItemsContainer<Scenario> l_scenarios,StringBuilder l_sb){
		if(!scenario_ids.isEmpty()){
			for(Long scenario_id:scenario_ids){
				// Ids missing from the container are skipped without notice.
				Scenario scenario = l_scenarios.get(scenario_id);
				
				if(null != scenario){
					if(l_root_inst.is_scenarios_logging()){						
						l_sb.append(scenario.toString());
						l_sb.append(",");
					}
					
					// Every rule in the INFORM group must be an SRInform for this cast to work.
					for(ScenarioRule inform:scenario.get_rules_by_group(EScenarioGroup.INFORM))
						((SRInform)inform).inform_stop(scenario);
				}
			}
			
			if(0 != l_sb.length())
				l_sb.deleteCharAt(l_sb.length()-1);
		}
	}

	@Override
	public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
