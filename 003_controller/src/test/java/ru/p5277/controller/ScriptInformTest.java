/*
 * Runs a controller in-process with a config that neither loads nor saves, and hands it a project
 * and a scenario block directly. It then waits for the inform that the script scenario produces.
 * The script is the compiled root.InformScript test class, packed into a jar under cip/ before
 * start. stop() removes the jar and both directories after each test. The result is read from the
 * communicator's pending informs, polled for up to 5 s.
 */
package ru.p5277.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A script inform: the INFORM_SCRIPT library the param names is loaded by MainLoader from cip/scripts/ in the working directory,
// inited with the location's users, places and devices, and its messages go to the server as the scenario's inform
class ScriptInformTest
{
	/**
	 * A relative path, resolved against the process's working directory.
	 */
	private static final File DIR = new File("cip", EContentType.INFORM_SCRIPT.get_path());
	private c5277_instance inst = null;

	@AfterEach
	void stop()
	{
		if(null != inst) inst.shutdown();
		// The jar goes first, then its directory, then cip itself: File.delete removes only empty
		// directories and returns false otherwise.
		new File(DIR, "InformScript.jar").delete();
		DIR.delete();
		DIR.getParentFile().delete();
	}

	// Adds to l_obj its items: a wObject as it is, otherwise a key and its value
	private static wObject obj(wObject l_obj, Object... l_items)
	{
		// A wObject takes one slot. Anything else is a wDict key that also consumes the following
		// value; for example, (ID, 5, NAME, "admin") adds wNumber(ID, 5) and wString(NAME,
		// "admin").
		for(int index = 0; index < l_items.length; index++)
		{
			if(l_items[index] instanceof wObject)
			{
				l_obj.add((wObject)l_items[index]);
				continue;
			}
			wDict key = (wDict)l_items[index];
			Object value = l_items[++index];
			// Strings become wString, while Booleans and other Numbers become wNumber; any other
			// value type fails the Number cast.
			l_obj.add((value instanceof String) ? new wString(key, (String)value) : (value instanceof Boolean) ? new wNumber(key, (Boolean)value) : new wNumber(key, (Number)value));
		}
		return l_obj;
	}

	@Test
	void the_named_script_is_loaded_inited_with_the_location_and_its_message_goes_to_the_server() throws Exception
	{
		DIR.mkdirs();
		try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(DIR, "InformScript.jar"))))
		{
			jar.putNextEntry(new JarEntry("root/InformScript.class"));
			jar.write(Files.readAllBytes(Path.of(getClass().getResource("/root/InformScript.class").toURI())));
		}
		inst = new c5277_instance();
		// Serial 1 and key "key"; load and _save do nothing, so no stored config is read or
		// written.
		inst.start(0, 0, new Config(inst, 1L, "key")
		{
			public void load() {}
			public void _save(Long l_serial, String l_key, wObject l_wobj) {}
		}, new MainLoader(), EControllerType.BY_CLIENT);
		// The project has user 5 "admin", and location 1 "home" with place 1 "hall" and device 901
		// "lamp" in that place.
		inst.getConfig().set_project(new Project(inst, obj(new wObject(wDict.PROJECT),
				obj(new wObject(wDict.CONTROLLER), wDict.SERIAL, 1, wDict.TYPE_ID, EControllerType.BY_CLIENT.get_id()),
				obj(new wArray(wDict.DEVICE_TYPES), obj(new wObject(), wDict.ID, 1)),
				obj(new wArray(wDict.USERS), obj(new wObject(), wDict.ID, 5, wDict.NAME, "admin")),
				obj(new wArray(wDict.LOCATIONS), obj(new wObject(), wDict.ID, 1, wDict.NAME, "home",
						obj(new wArray(wDict.PLACES), obj(new wObject(), wDict.ID, 1, wDict.NAME, "hall")),
						obj(new wArray(wDict.DEVICES), obj(new wObject(), wDict.ID, 901, wDict.VENDOR_ID, 1, wDict.DEVICE_ID, 2, wDict.TYPE_ID, 1,
								wDict.NAME, "lamp", wDict.ICON, "default", wDict.PLACE_ID, 1, wDict.DISABLED, false)))))));

		// the server's scenarios: a group whose start runs the script named with capitals
		new ScenariosBlock(inst, obj(new wObject(wDict.SCB), wDict.TIMESTAMP, 1L, obj(new wArray(wDict.SCENARIO_GROUPS),
				obj(new wObject(), wDict.ID, 1, wDict.LOCATION_ID, 1, wDict.NAME, "group", wDict.DISABLED, false, obj(new wArray(wDict.SCENARIOS),
						obj(new wObject(), wDict.ID, 1, wDict.DISABLED, false, wDict.NAME, "s", wDict.COMMENT, "", obj(new wArray(wDict.PARAMS),
								obj(new wObject(), wDict.ID, 11, wDict.TYPE_ID, EScenarioType.START_SCENARIO_GROUP.get_id(), wDict.VALUE, ""),
								obj(new wObject(), wDict.ID, 12, wDict.TYPE_ID, EScenarioType.SCRIPT_INFORM.get_id(), wDict.VALUE, "InformScript"))))))))
				.apply(inst.getConfig().get_scenarios_block());
		// Scenarios run only once the dispatcher is started.
		inst.get_scenario_dispatcher().start();

		// Polls every 20 ms for up to 5 s until get_ims(1) is non-null.
		for(long end = System.currentTimeMillis() + 5000; (null == inst.getCommunicator().get_ims(1)) && (System.currentTimeMillis() < end); )
			Thread.sleep(20);
		InformMessage im = inst.getCommunicator().get_ims(1).get(0);
		// The inform is tagged with the id of the SCRIPT_INFORM param, 12.
		assertEquals(12, im.get_param_id());
		wObject w_message = im.get_wobjs().get(wDict.MESSAGES).getItems().get(0);
		// The script's text: the device name, " in ", and the place names given to its init.
		assertEquals("lamp in [hall]", w_message.get(wDict.TEXT).getString());
		// The message goes to user 5, the only user in the project.
		assertEquals(5L, w_message.get(wDict.USERS).getItems().get(0).getLong());
	}
}
