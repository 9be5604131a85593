/*
 * Drives scenario groups end to end. A client request applies a group through
 * LocalFunctionManager, the project inquires relay 701 through the Library driver, and the
 * scenario dispatcher turns stored measures into device commands and inform messages. Library
 * records each executed command in execs and reports the static temperature, plus a start event
 * once started is set, so tests can steer the device and read what the scenarios did. Each test
 * calls start() first; stop() then shuts the dispatcher and disables the project. start() resets
 * the static state, since it is shared across tests.
 */
package ru.p5277.controller.base.local.scenarios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.p5277.controller.base.local.ProjectPollingTest.TEMPERATURE_CH1;
import static ru.p5277.controller.base.local.ProjectPollingTest.array;
import static ru.p5277.controller.base.local.ProjectPollingTest.await;
import static ru.p5277.controller.base.local.ProjectPollingTest.fill;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.enums.ECommandType;
import calnera.enums.EMeasureType;
import calnera.enums.ENetworkStatus;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.events.StartEvent;
import calnera.instances.DeviceInstance;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ProjectPollingTest;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

// A scenario group applied by a local client: on a measures update in its period, while its condition holds, its trigger fires
// its control (a command to the device) and its inform (a message for the server) once per rise; out of its period nothing runs
public class ScenarioDispatchTest
{
	/**
	 * Synchronized because Library.exec adds to it from the project's threads while the test
	 * thread reads it.
	 */
	static final List<String> execs = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Volatile so an inquiry running off the test thread sees the value a test has just set.
	 */
	static volatile double temperature = 30.0;
	static volatile long started = 0; // the device's start reported in its events (0: none)
	static final String INFORM = "0," + Base64.getEncoder().encodeToString("t=ID0A".getBytes(StandardCharsets.UTF_8)) + ",YQ==,P"; // a message with the temperature

	public static class Library extends DeviceInstance
	{
		public Library(LogHandler l_log, DeviceStorage l_storage, long l_time_delta)
		{
			super(l_log, l_storage, l_time_delta);
		}

		/**
		 * Records each command as type and channel, for example "TURN_ON 1", and always reports
		 * OK.
		 */
		public EProcResult exec(ECommandType l_type, int l_channel, byte[] l_param)
		{
			execs.add(l_type + " " + l_channel);
			return EProcResult.OK;
		}

		/**
		 * Fills the measures with the current temperature. Once started is non-zero, it also adds
		 * a start event carrying that time.
		 */
		public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events)
		{
			l_measures.put(TEMPERATURE_CH1, temperature);
			if (0 != started)
				l_events.put(0, new StartEvent(0, started, false));
			return EProcResult.OK;
		}

		public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing)
		{
			return EProcResult.UNSUPPORTED;
		}
	}

	private c5277_instance inst = null;

	@AfterEach
	void stop()
	{
		inst.get_scenario_dispatcher().shutdown();
		inst.getConfig().getProject().disable();
	}

	private static wObject param(long l_id, EScenarioType l_type, String l_value)
	{
		return fill(new wObject(), wDict.ID, l_id, wDict.TYPE_ID, l_type.get_id(), wDict.VALUE, l_value);
	}

	// Measures update reason, l_period, temperature above 25, trigger, TURN_ON of l_channel (and an inform when l_inform)
	private static wObject scenario(long l_id, String l_period, int l_channel, boolean l_inform)
	{
		String condition = "0A,701," + EMeasureType.TEMPERATURE.get_id() + ".1,>,25";
		// Parameter ids are the scenario id times ten plus one to six, so scenario 1's inform
		// parameter gets id 16.
		long id = l_id * 10;
		// A period value containing a dot, such as "12:30 01.02.2020-13:00 01.02.2020", is taken
		// as a simple dated period; any other value is taken as a crontab period.
		return fill(new wObject(), wDict.ID, l_id, wDict.DISABLED, false, wDict.NAME, "s" + l_id, wDict.COMMENT, "", wDict.PARAMS, array(wDict.PARAMS,
				param(id + 1, EScenarioType.MEASURES_UPDATE_REASON, ""),
				param(id + 2, l_period.contains(".") ? EScenarioType.SIMPLE_PERIOD : EScenarioType.CRONTAB_PERIOD, l_period),
				param(id + 3, EScenarioType.MEASURE_CONDITION, condition),
				param(id + 4, EScenarioType.COMMON_TRIGGER, ""),
				param(id + 5, EScenarioType.DEVICES_CONTROL, "701," + l_channel + "->" + ECommandType.TURN_ON.get_id()),
				param(id + 6, l_inform ? EScenarioType.ONLY_ME_INFORM : EScenarioType.NOBODY_INFORM, INFORM)));
	}

	// Next inquiry of the device with the test's temperature
	private static void inquire(Device l_device, double l_temperature) throws Exception
	{
		temperature = l_temperature;
		l_device.inquiry_request(false);
		// Waiting both for the inquiry to finish and for the new value to be stored keeps the next
		// check from seeing the previous data.
		await(() -> !l_device.isInquiring() && Double.valueOf(l_temperature).equals(l_device.get_datashot().get_measures().get(TEMPERATURE_CH1)));
	}

	// The relay 701 in location 1, inquired once at 30, a disabled relay 702 beside it, and the dispatcher running
	private Device start() throws Exception
	{
		execs.clear();
		temperature = 30.0;
		started = 0;
		inst = ProjectPollingTest.start(Library.class);
		wObject w_device = fill(new wObject(), wDict.ID, 701, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 4, wDict.TYPE_ID, 1, wDict.NAME, "relay",
				wDict.ICON, "default", wDict.PLACE_ID, 1, wDict.DISABLED, false);
		// Device 702 is disabled; the script inform test relies on it having no stored measures.
		wObject w_disabled = fill(new wObject(), wDict.ID, 702, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 4, wDict.TYPE_ID, 1, wDict.NAME, "off",
				wDict.ICON, "default", wDict.PLACE_ID, 1, wDict.DISABLED, true);
		inst.getConfig().set_project(new Project(inst, fill(new wObject(wDict.PROJECT),
				wDict.CONTROLLER, fill(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				wDict.DEVICE_TYPES, array(wDict.DEVICE_TYPES, fill(new wObject(), wDict.ID, 1)),
				wDict.LOCATIONS, array(wDict.LOCATIONS, fill(new wObject(), wDict.ID, 1, wDict.NAME, "home", wDict.DEVICES, array(wDict.DEVICES, w_device, w_disabled))))));
		Device device = inst.getConfig().getProject().getDevice(701);
		await(() -> ENetworkStatus.OK == device.get_datashot().get_network_status()); // inquired by the project at 30
		// The dispatcher starts only after the first inquiry, so an applied scenario already finds
		// the temperature 30.
		inst.get_scenario_dispatcher().start();
		return device;
	}

	private void apply(wObject... l_scenarios) throws Exception
	{
		wPacket request = new wPacket(EProtocolCode.SCENARIO_GROUP_APPLY);
		// A fresh session from the session manager goes with the request, which is sent as if from
		// a local address. Group 1 sits in location 1, the same location as relay 701.
		fill(request.get_body(), wDict.SESSION_ID, inst.get_session_manager().create_session(),
				wDict.SCENARIO_GROUP, fill(new wObject(wDict.SCENARIO_GROUP), wDict.ID, 1, wDict.LOCATION_ID, 1, wDict.NAME, "heating", wDict.DISABLED, false,
						wDict.SCENARIOS, array(wDict.SCENARIOS, l_scenarios)));
		assertEquals(EProtocolCode.OK, EProtocolCode.fromId(LocalFunctionManager.exec(inst, request, "/127.0.0.1:40000").get_code()));
	}

	@Test
	void a_rising_condition_sends_the_command_and_the_inform_once() throws Exception
	{
		Device device = start();
		// Scenario 2's window lies in 2020, so it does not run and channel 2 is never turned on.
		// Scenario 1's crontab is open all day on every weekday.
		apply(scenario(1, "00:00-23:59 1111111 * * *", 1, true), scenario(2, "12:30 01.02.2020-13:00 01.02.2020", 2, false));

		await(() -> (1 == execs.size()) && (null != inst.getCommunicator().get_ims(1)) && (1 == inst.getCommunicator().get_ims(1).size()));
		assertEquals(List.of("TURN_ON 1"), execs);
		InformMessage im = inst.getCommunicator().get_ims(1).get(0);
		// 16 is scenario 1's inform parameter id: 1 * 10 + 6.
		assertEquals(16, im.get_param_id());
		// The inform carries the value 30.0, stored before the group was applied.
		assertEquals("30.0", im.get_wobjs().get(wDict.MEASURES).getItems().get(0).get(wDict.VALUE).getString());

		inquire(device, 31.0);
		Thread.sleep(1200); // ticks while the condition holds
		// A second value still above 25 is not a new rise, so neither the command nor the inform
		// repeats.
		assertEquals(1, execs.size());
		assertEquals(1, inst.getCommunicator().get_ims(1).size());

		inquire(device, 20.0); // falls
		Thread.sleep(1200);
		inquire(device, 30.0); // rises again
		await(() -> (2 == execs.size()) && (2 == inst.getCommunicator().get_ims(1).size()));
		assertEquals(List.of("TURN_ON 1", "TURN_ON 1"), execs);
	}

	@Test
	void a_measures_update_reason_without_a_trigger_fires_only_on_new_data() throws Exception
	{
		Device device = start();
		// With no period and no trigger, the test expects one inform for each new measures update
		// while the temperature stays above 25.
		apply(fill(new wObject(), wDict.ID, 3, wDict.DISABLED, false, wDict.NAME, "s3", wDict.COMMENT, "", wDict.PARAMS, array(wDict.PARAMS,
				param(31, EScenarioType.MEASURES_UPDATE_REASON, ""),
				param(32, EScenarioType.MEASURE_CONDITION, "0A,701," + EMeasureType.TEMPERATURE.get_id() + ".1,>,25"),
				param(33, EScenarioType.ONLY_ME_INFORM, INFORM))));

		await(() -> (null != inst.getCommunicator().get_ims(1)) && (1 == inst.getCommunicator().get_ims(1).size())); // the data it found
		Thread.sleep(1500); // passes without new data
		assertEquals(1, inst.getCommunicator().get_ims(1).size());
		// New data at 31 gives the second inform; the sleep after it shows that no further inform
		// follows without another inquiry.
		inquire(device, 31.0);
		await(() -> 2 == inst.getCommunicator().get_ims(1).size());
		Thread.sleep(1500);
		assertEquals(2, inst.getCommunicator().get_ims(1).size());
	}

	@Test
	void a_script_inform_before_any_stored_measures_lets_the_scenario_run() throws Exception
	{
		start();
		// The scenario has no reason, period or trigger and is executed directly below. The test
		// expects its control to reach channel 2 of 701 even though its condition's device 702 has
		// no measures.
		apply(fill(new wObject(), wDict.ID, 4, wDict.DISABLED, false, wDict.NAME, "s4", wDict.COMMENT, "", wDict.PARAMS, array(wDict.PARAMS,
				param(41, EScenarioType.MEASURE_CONDITION, "0A,702," + EMeasureType.TEMPERATURE.get_id() + ".1,>,25"), // no measures of 702 stored
				param(42, EScenarioType.SCRIPT_INFORM, "script"),
				param(43, EScenarioType.DEVICES_CONTROL, "701,2->" + ECommandType.TURN_ON.get_id()))));

		// The scenario is looked up in the applied block by group id 1, then scenario id 4.
		inst.get_scenario_dispatcher().execute(inst.getConfig().get_scenarios_block().get_scenario_groups().get(1L).get_scenarios().get(4L));
		await(() -> List.of("TURN_ON 2").equals(execs));
	}

	// A device state reason fires on its signs alone: "O" when a device whose data went stale has had fresh data for a while, "R" on its new start
	@Test
	void a_device_state_reason_fires_on_its_signs() throws Exception
	{
		Device device = start();
		// Both reasons are built straight from parameters, outside any scenario, and are asked for
		// their state with no measures or events.
		SRReason online = SRReason.get(inst, null, new ScenarioParam(inst, null, param(1, EScenarioType.DEVICE_REASON, "O,1")));
		SRReason restart = SRReason.get(inst, null, new ScenarioParam(inst, null, param(2, EScenarioType.DEVICE_REASON, "R,1")));

		assertEquals(false, online.checkState(0, null, null));
		inst.set_time_delta(120000); // the data is two minutes old: offline, which "O" does not take
		assertEquals(false, online.checkState(0, null, null));
		inquire(device, 31.0);
		// The inquiry ran under the 120000 ms shift, so moving the shift to 151000 leaves the data
		// 31000 ms old.
		inst.set_time_delta(151000); // fresh for 31 s
		assertEquals(true, online.checkState(0, null, null));

		started = 1000;
		inquire(device, 32.0);
		assertEquals(false, restart.checkState(0, null, null)); // its first known start
		started = 2000;
		inquire(device, 33.0);
		// A later start time, 2000 after 1000, counts as a new start.
		assertEquals(true, restart.checkState(0, null, null));
	}
}
