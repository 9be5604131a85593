/*
 * Finds plugin classes in a local `cip` directory with one subfolder per content type, and writes
 * received class bytes into the same layout. Each successful lookup loads its file through a new
 * `URLClassLoader` whose parent is this class's loader. It also hands out one `DeviceStorage` per
 * device id, backed by a `MainStorage` folder named after that id.
 */
package ru.p5277.controller;

import calnera.DeviceStorage;
import calnera.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.Loader;

public class MainLoader extends Loader {
	private static final String PATH = "cip";
	/**
	 * Static, so every `MainLoader` shares the same cache of storages for the lifetime of the
	 * process.
	 */
	private static final HashMap<Long, DeviceStorage> deviceStorages = new HashMap<>();
	
	@Override
	public Class get_class(EContentType l_type, String l_filemask) throws Exception {
		// A relative path, resolved against the working directory.
		File dir = new File(PATH + File.separator + l_type.get_path());
		if(dir.exists() && dir.isDirectory()) {
			for(File file : dir.listFiles()) {
				String name = file.getName().toLowerCase();
				// The first file whose lowercased name starts with the mask and ends with
				// `FILETYPE` is used. `listFiles` gives no defined order.
				if(name.startsWith(l_filemask.toLowerCase()) && name.endsWith(FILETYPE)) {
					ClassLoader loader = URLClassLoader.newInstance(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
					// The class name is the file name without its suffix, prefixed with
					// `PACKETNAME`.
					String classname = file.getName().substring(0, file.getName().length() - FILETYPE.length());

					return Class.forName(PACKETNAME + classname, true, loader);
				}
			}
		}
		// Also returned when the folder is missing or no file matches.
		return null;
	}

	@Override
	public void put_class(EContentType l_type,  String l_filename, byte[] bytes) throws Exception {
		File dir = new File(PATH + File.separator + l_type.get_path());
		dir.mkdirs();
		// Adds the suffix only when it is missing, and overwrites any existing file of that name.
		String name = l_filename.toLowerCase().endsWith(FILETYPE) ? l_filename : l_filename + FILETYPE;
		Files.write(new File(dir, name).toPath(), bytes);
	}

	@Override
	public DeviceStorage getDeviceStorage(long deviceId) {
		// A later call with the same id returns the cached wrapper.
		DeviceStorage result = deviceStorages.get(deviceId);
		if(null == result) {
			MainStorage storage = new MainStorage(Utils.deviceLibId2String(deviceId));
			result = new DeviceStorage() {
				@Override
				public void writeVar(String name, String value) {
					storage.writeVar(name, value);
				}

				@Override
				public void appendVar(String name, String value) {
					storage.appendVar(name, value);
				}

				@Override
				public String readVar(String name) {
					return storage.readVar(name);
				}

				@Override
				public String pollVar(String name) {
					return storage.pollVar(name);
				}};
			deviceStorages.put(deviceId, result);
		}
		
		return result;
	}
}
