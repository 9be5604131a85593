/*
 * Turns a scenario parameter into queued device commands. The constructor parses the parameter
 * into a set of device ids and a list of CommandByScenario templates. Each order call looks up
 * every command's device and stamps the command with the calendar time. For SET_VALUE and
 * SET_POWER it queues a copy whose text has keywords replaced by put_keywords; other types go in
 * as they are. It then triggers a device inquiry and appends the command to the caller's builder.
 * device_contains answers from the id set, including devices listed without commands.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import calnera.Utils;
import calnera.enums.ECommandType;
import calnera.enums.ELogType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByScenario;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;

public class DevicesControl extends SRControl {
    /**
     * SimpleDateFormat patterns for the keyword values; DATETIME puts the time before the
     * day.month.year part.
     */
    private static final String DATETIME = "HH:mm:ss dd.MM.yyyy";
	private static final String DATE = "dd.MM.yyyy";
	private static final String TIME = "HH:mm:ss";
	private static final String SHORT_TIME = "HH:mm";
	
	
	/**
	 * Ids of every device named in the parameter, whether or not it has commands; read only by
	 * device_contains.
	 */
	private HashSet<Long> device_ids;
	/**
	 * Built once and reused on every order call, so their timestamp and result change on each run.
	 */
	private LinkedList<Command> commands;
	private Scenario scenario;
	
	public DevicesControl(c5277_instance l_root_inst,Scenario l_scenario,ScenarioParam l_param) {
		super(l_root_inst,l_param);
		
		this.device_ids = new HashSet<>();
		
		commands = new LinkedList<>();
		scenario = l_scenario;
		
		// Any parse error is logged and ends parsing, so entries parsed before it are kept and the
		// rest are dropped.
		try{
			// Entries are separated by whitespace. An entry such as "12,3->5|0A0B,4->2" gives
			// device 12, a type-5 command on channel 3 with hex parameter 0A0B, and a type-2
			// command on channel 4 with no parameter.
			String[] device_parts = param.getValue().split("\\s");
			for(String device_part:device_parts){
				String[] tmp = device_part.split(",");
				// The first comma field must be a numeric device id, or parsing stops here.
				long device_id = Long.parseLong(tmp[0]);
				
				device_ids.add(device_id);
				
				for(int part_num = 1 ; part_num < tmp.length; part_num++){
					String[] command_parts = tmp[part_num].split("\\|");
					
					// Left of "->" is the channel number; right is the integer code passed to
					// ECommandType.fromInt.
					String[] channel_type = command_parts[0].split("->");
					
					int channel_num = Integer.parseInt(channel_type[0]);
					ECommandType ect = ECommandType.fromInt(Integer.parseInt(channel_type[1]));
					// The text after "|" is parsed as hex bytes; without a "|" the command
					// parameter is null.
					commands.add(new CommandByScenario(l_root_inst,ect,device_id,channel_num,1 == command_parts.length ? null:Utils.parseHexBinary(command_parts[1]),scenario));
				}
			}
		}
		catch(Exception ex){
			root_inst.log(ELogType.ERR,ex);
		}
	}
	
	/**
	 * Accepts any parameter.
	 */
	public boolean validate(ScenarioParam l_param){
		boolean valid = true;
		
		return valid;
	}
	
	@Override
	public boolean order(c5277_instance l_root_inst,Calendar l_calendar,StringBuilder l_sb){
		boolean result = false;
		
		// Returns true whenever commands exist, even if none of their devices is found.
		if(!commands.isEmpty()){
			for(Command command:commands){
				// The device is looked up again on each call, so commands for devices no longer in
				// the project are skipped.
				Device device = root_inst.getConfig().getProject().getDevice(command.get_device_id());
				
				if(root_inst.is_scenarios_logging()){
					root_inst.log("^^^Add scenario list command execute for device:" + device);
				}
				
				if(null != device){
					command.set_timestamp(l_calendar.getTimeInMillis());
					
					// Text commands get a new command object, so the stored template keeps its
					// keywords for the next run.
					if(ECommandType.SET_VALUE == command.getType() || ECommandType.SET_POWER == command.getType()){ // перед отправкой заменяем ключевые слова, только для текстовых команд
						try {
							// The parameter bytes are read as UTF-8 text; any failure is logged
							// and this command is not queued.
							String parameter = put_keywords(l_root_inst,scenario,new String(command.get_param(),"UTF-8"));

							device.add_command(new CommandByScenario(l_root_inst,command.getType(),command.get_device_id(),command.get_channel_num(),parameter.getBytes("UTF-8"),scenario));
						} 
						catch (Exception ex) {
							l_root_inst.log(ex);
						}
					}
					else
						device.add_command(command);
					
					// Clears the result left on the stored template by an earlier run.
					command.set_result(null);
					
					device.inquiry_request(false, true);
					l_sb.append(command.toString());
					l_sb.append(",");
				}
			}
			
			// Drops the trailing comma after the last appended command.
			if(0 != l_sb.length())
				l_sb.deleteCharAt(l_sb.length()-1);
			
			result = true;
		}
		
		return result;
	}

	private String put_keywords(c5277_instance l_root_inst,Scenario l_scenario,String l_raw_value) {
		String result = l_raw_value;
		
		Map<String,String> keywords = new HashMap<>();
		
		
		// Maps the scenario group's location id to the location's name.
		keywords.put("^LOCATION^",root_inst.getConfig().getProject().get_locations().get(l_scenario.get_scenario_group().get_location_id()).get_name()); // идентификатор локации => название локации

		// Получим текущее время и распарсим
		Date date = new Date(l_root_inst.get_current_time());
				
		keywords.put("^DATETIME^",new SimpleDateFormat(DATETIME).format(date)); // дата и время
		keywords.put("^DATE^",new SimpleDateFormat(DATE).format(date)); // дата
		keywords.put("^TIME^",new SimpleDateFormat(TIME).format(date)); // время (c секундами)
		keywords.put("^SHORTTIME^",new SimpleDateFormat(SHORT_TIME).format(date)); // время (без секунд)
		
		// Получим актуализированное сообщение из условия
		try{
			// Only the first MeasureCondition is used; its text_update gets the raw text and the
			// keyword map, and its return value becomes the text that substitution works on.
			for(ScenarioRule condition:scenario.get_rules_by_group(EScenarioGroup.CONDITION)){ // проверяем все условия в сценарии
				if(condition instanceof MeasureCondition){ // до первого измерения
					result = (((MeasureCondition)condition).text_update(l_root_inst,l_raw_value, keywords));
								
					break;
				}
			}
		}
		catch(Exception ex){
			// If the condition fails, substitution goes on with the raw text.
			l_root_inst.log(ELogType.ERR,ex);
		}
		
		// попробуем подставить значения
		for(String key:keywords.keySet())
			try{
				// Each key is replaced literally (String.replace, not a regex); a failure on one
				// key is logged and the other keys are still applied.
				result = result.replace(key,keywords.get(key));
			}
			catch(Exception ex){ // ошибка в самом ключевом слове
				l_root_inst.log(this.toString() + " invalid keyword:" + key);
			}
		
		return result;
	}
	
	public boolean device_contains(long l_device_id){
		return device_ids.contains(l_device_id);
	}
}
