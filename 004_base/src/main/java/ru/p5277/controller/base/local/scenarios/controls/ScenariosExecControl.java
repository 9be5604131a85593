/*
 * Resolves a comma-separated list of scenario ids into the scenarios to run. The constructor
 * parses the ids. order looks each one up in the given container and returns the set of scenarios
 * found, skipping unknown ids. When scenario logging is on, it also appends their descriptions,
 * separated by commas, to the caller's builder.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ScenariosExecControl extends SRControl {
	private HashSet<Long> scenario_ids;
	private Scenario scenario;
	
	public ScenariosExecControl(c5277_instance l_root_inst,Scenario l_scenario,ScenarioParam l_param) {
		super(l_root_inst,l_param);
		
		this.scenario_ids = new HashSet<>();
		
		scenario = l_scenario;
		
		try {
			// Splitting an empty value would yield one empty string, which Long.parseLong rejects.
			if(!param.getValue().isEmpty()){
				String[] scenarios_parts = param.getValue().split(",");
				for(String scenario_part:scenarios_parts)
					scenario_ids.add(Long.parseLong(scenario_part));
			}
		}
		catch(Exception ex){ // если не сработал парсинг параметра
			// On a bad id, the ids parsed before it stay in the set.
			ex.printStackTrace();
		}
	}
	
	public boolean validate(ScenarioParam l_param){
		boolean valid = true;
		
		return valid;
	}
	
	public HashSet<Scenario> order(c5277_instance l_root_inst,ProjectItemsContainer<Scenario> l_scenarios,StringBuilder l_sb){
		HashSet<Scenario> result = new HashSet<>();
		
		if(!scenario_ids.isEmpty()){
			// HashSet iteration order is unspecified, so the log order is arbitrary.
			for(Long scenario_id:scenario_ids){
				Scenario scenario = l_scenarios.get(scenario_id);
				
				if(null != scenario){
					result.add(scenario);
					
					if(l_root_inst.is_scenarios_logging()){
						l_sb.append(scenario.toString());
						l_sb.append(",");
					}
				}
			}
			
			if(0 != l_sb.length())
				l_sb.deleteCharAt(l_sb.length()-1);
		}
		
		return result;
	}

	@Override
	public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
