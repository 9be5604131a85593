/*
 * Keeps named string variables as one file each, named after the variable plus `.var`, in
 * `~/.5277/c5277/vars/<tag>`. `writeVar` replaces the value, `appendVar` adds to it, `readVar`
 * returns the first line, and `pollVar` returns the first line and then deletes the file. Locking
 * is per instance, so separate instances with the same tag share files without a common lock.
 */
package ru.p5277.controller;

import calnera.DeviceStorage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MainStorage implements DeviceStorage {
	private File dir;
	
	public MainStorage(String uniqueTag) {
		dir = new File(System.getProperty("user.home") + File.separator + MainConfig.APP_PATH + File.separator + "vars" + File.separator + uniqueTag);
		if(!dir.exists()) dir.mkdirs();
	}
	
	@Override
	public void writeVar(String name, String value) {
		writeVar(name, value, false);
	}
	
	@Override
	public void appendVar(String name, String value) {
		writeVar(name, value, true);
	}
	
	private synchronized void writeVar(String name, String value, boolean append) {
		BufferedWriter bw = null;
		try {
			// No newline is written, so appended values join on one line. For example, appending
			// "a" and then "b" makes `readVar` return "ab".
			bw = new BufferedWriter(new FileWriter(dir.getAbsolutePath() + File.separator + name + ".var", append));
			bw.write(value);
			bw.flush();
		}
		catch(Exception ex) { ex.printStackTrace(); }
		
		// `bw` is null if opening failed, and the resulting exception is swallowed.
		try { bw.close(); } catch(Exception ex) {}
	}

	@Override
	public String readVar(String name) {
		return readVar(name, false);
	}
	
	synchronized String readVar(String name, boolean clear) {
		String result = null;
		BufferedReader br = null;
		
		try {
			File file = new File(dir.getAbsolutePath() + File.separator + name + ".var");
			// A missing file yields null.
			if(file.exists()) {
				br = new BufferedReader(new FileReader(file));
				result = br.readLine();
				br.close();
				
				// The file is deleted only after its line has been read.
				if(clear) file.delete();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			try { br.close(); } catch(Exception e) {}
		}
		
		return result;
	}

	@Override
	public String pollVar(String name) {
		return readVar(name, true);
	}
}
