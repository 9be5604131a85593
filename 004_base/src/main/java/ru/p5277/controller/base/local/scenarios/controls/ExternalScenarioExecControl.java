/*
 * Turns a scenario control into an order: when ordered, it queues a ScenarioEvent carrying the
 * bound scenario's id and this control's parameter id on the root instance's communicator, forces
 * the communicator, and appends the scenario's text to the caller's builder.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.orders.ScenarioEvent;

public class ExternalScenarioExecControl extends SRControl {
	private Scenario scenario;
	
	public ExternalScenarioExecControl(c5277_instance l_root_inst,Scenario l_scenario,ScenarioParam l_param) {
		super(l_root_inst,l_param);
		
		scenario = l_scenario;
	}
	
	public boolean validate(ScenarioParam l_param){
		boolean valid = true;
		
		return valid;
	}
	
	@Override
	public boolean order(c5277_instance l_root_inst,Calendar l_calendar,StringBuilder l_sb){
		// The event is built with the passed instance, while the communicator comes from the
		// inherited root instance.
		root_inst.getCommunicator().add_order(new ScenarioEvent(l_root_inst,scenario.getId(),param.getId()));
		root_inst.getCommunicator().force();
		
		l_sb.append(scenario.toString());
		
		// Reports success unconditionally; no outcome of the queued event is checked.
		return true;
	}
}
