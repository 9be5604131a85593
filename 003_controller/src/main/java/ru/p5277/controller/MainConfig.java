/*
 * A `Config` that keeps its files under `~/.5277/c5277`. `load` reads the binary settings file for
 * the site id given at construction. `_save` writes both the auth pair file and that binary file.
 * Each write goes first to a temporary file suffixed with the current time in hex millis, then
 * replaces the target by delete and rename.
 */
package ru.p5277.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.ISWLink;
import ru.pp.w5277c.wprot.wObject;

public class MainConfig extends Config {
	/**
	 * Path relative to the user's home directory.
	 */
	public static final String APP_PATH = ".5277/c5277";
	public static final String AUTH_CONFIG = "auth.conf";
	/**
	 * The file name is P1 + site id + P2; for example, site 2 gives "siteid2.bin".
	 */
	public static final String CONFIG_FILENAME_P1 = "siteid";
	public static final String CONFIG_FILENAME_P2 = ".bin";
	
	private int siteId;

	public MainConfig(c5277_instance inst, int siteId, Long serial, String key) throws Exception {
		super(inst, serial, key);
		
		this.siteId = siteId;
	}

	@Override
	public void load() throws Exception {
		ISWLink _wlink = null;
		try {
			_wlink = new ISWLink(new File(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + CONFIG_FILENAME_P1 + Integer.toString(siteId) + CONFIG_FILENAME_P2));
			// A parse failure only prints a message; `reset` is not called in that case.
			try { parse(wObject.parse(_wlink)); }
			catch(Exception ex) { System.out.println("Can't read file: " + _wlink.get_remote()); }
			_wlink.close();
		} catch(Exception ex){ 
			// `_wlink` is still null if the constructor threw, and the resulting exception is
			// swallowed.
			try { _wlink.close(); } catch (Exception e) {}
			
			reset();
		}
	}

	@Override
	public void _save(Long serial, String key, wObject wobj) throws Exception {
		OutputStream os = null;
		IOSWLink _wlink = null;
		try {
			File home_dir = new File(System.getProperty("user.home") + File.separator + APP_PATH);
			// Creates the directory first so that the temporary files can be opened.
			home_dir.mkdirs();
			
			File tmp_file = new File(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + AUTH_CONFIG + "." + Long.toHexString(System.currentTimeMillis()));
			os = new FileOutputStream(tmp_file);
			// Writes the tab-separated `serial` and `key` lines that `Main` reads back. The serial
			// is written in hex (31 becomes "1f") and null is written as an empty value.
			os.write("serial\t".getBytes());
			os.write(((null == serial ? "" : Long.toHexString(serial)) + "\r\n").getBytes());
			os.write("key\t".getBytes());
			os.write(((null == key ? "" : key) + "\r\n").getBytes());
			os.flush();
			os.close();
			
			File file = new File(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + AUTH_CONFIG);
			
			// The result of `renameTo` is not checked. The trailing delete removes the temporary
			// file if the rename left it in place.
			try { file.delete(); } catch(Exception ex) {}
			tmp_file.renameTo(file);
			tmp_file.delete();
			
			String filename = System.getProperty("user.home") + File.separator + APP_PATH + File.separator + CONFIG_FILENAME_P1 + Integer.toString(siteId) + CONFIG_FILENAME_P2;
			tmp_file = new File(filename + "." + Long.toHexString(System.currentTimeMillis()));
			
			_wlink = new IOSWLink(null, new FileOutputStream(tmp_file));
			wobj.write(_wlink);
			_wlink.flush();
			_wlink.close();
			
			file = new File(filename);
			
			try { file.delete(); } catch(Exception ex) {}
			tmp_file.renameTo(file);
			tmp_file.delete();
	    }
		catch(Exception ex){ 
			ex.printStackTrace();
	    	try { os.close(); } catch(Exception e) {}
	    	try { _wlink.close(); } catch(Exception e) {}
	    	// Cleans up, then rethrows so the caller sees the failure.
	    	throw ex;
	    }
	}
}
