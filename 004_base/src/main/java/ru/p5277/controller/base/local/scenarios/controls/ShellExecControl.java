/*
 * Runs an external command when a scenario fires. The constructor decodes the parameter from
 * Base64 into a UTF-8 command line. order starts that command only when the instance allows shell
 * execution and the decoded text is not empty.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import calnera.Utils;
import calnera.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ShellExecControl extends SRControl {
	private Scenario scenario;
	private String path;
	
	public ShellExecControl(c5277_instance l_root_inst,Scenario l_scenario,ScenarioParam l_param) {
		super(l_root_inst,l_param);
		
		scenario = l_scenario;
		
		try {
			// If decoding fails, path stays null and order returns false.
			path = new String(Utils.parseBase64Binary(param.getValue()),"UTF-8");
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean validate(ScenarioParam l_param){
		boolean valid = true;
		
		return valid;
	}
	
	@Override
	public boolean order(c5277_instance l_root_inst,Calendar l_calendar,StringBuilder l_sb){
		boolean result = false;
		
		if(l_root_inst.get_shell_execute_allowed()){ // если разрешено запускать шеллы
			if(null != path && !path.isEmpty()){ // если путь не пустой. Проверять на существование файла и его валидность не в наших компетенциях			
				try {
					// The command line is appended before the start, so it is logged even if the
					// start fails.
					l_sb.append(path);

					// Вывод отбрасываем, чтобы заполненный канал не останавливал процесс
					new ProcessBuilder(path.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
					result = true;
				} 
				catch(Exception ex){
					l_root_inst.log(ELogType.ERR, ex);
				}
			}
		}
		
		return result;
	}
}
