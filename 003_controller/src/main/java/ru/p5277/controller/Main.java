/*
 * Starts the controller process. It builds a console logger, then either prints help, runs one
 * device library as a shell command (`-e`), or parses option flags and starts a long-running
 * instance. The serial and key come from `-a`, or else from `auth.conf` under the user's home
 * directory, and an incomplete pair is cleared to null before startup. The settings are applied to
 * the instance before `start`. After that, `main` polls the instance every 100 ms until it reports
 * an exit status and exits the JVM with that code.
 */
package ru.p5277.controller;

import calnera.enums.ELogType;
import calnera.enums.EProtocolType;
import calnera.instances.Executable;
import calnera.instances.Instance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.Loader;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;

public class Main {
	/**
	 * In `auth.conf`, a line starting with this marker is skipped. Anywhere else on a line, the
	 * marker cuts off the rest of that line.
	 */
	private static final String COMMENT_MARKER = "#";
	
	public static void main(String[] args) throws Exception {
		// Null means the instance is still running; the polling loop at the end waits until this
		// becomes non-null.
		Integer exit_status = null;
		String watchdog_device = null;
		int log_level = ELogLevel.INFO.get_id();
		// Both ports start from the same default and `-p` sets both. `start` later uses the one
		// that matches the chosen protocol.
		int tcp_port = c5277_instance.SERVER_PORT;
		int udp_port = c5277_instance.SERVER_PORT;
		EProtocolType ept = EProtocolType.UDP;
		boolean scenarios_logging = false;
		boolean protocol_logging = false;
		boolean shell_execute_allowed = true;
		boolean traffic_compress = false;
		int site_id = 1;
		// Stays null unless `-a` or `auth.conf` supplies a value.
		Long serial = null;
		String key = null;
		
		// Summary handed to each `c5277_instance`: the version, the Java version, and the OS name,
		// version and architecture, joined by " | ".
		StringBuilder info_sb = new StringBuilder();
		info_sb.append(c5277_instance.VERSION);
		info_sb.append(" | ");
		info_sb.append(System.getProperty("java.version"));
		info_sb.append(" | ");
		info_sb.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" ").append(System.getProperty("os.arch"));
	
		// Prints every record that passes the level check to stdout. When `remote_logging` is on,
		// it also keeps the record in a bounded queue until `set_informed` removes it.
		Log log = new Log() {
			// Once 512 records are pending, new records are discarded rather than replacing older
			// ones.
			int MAX_SIZE = 512;
			ConcurrentLinkedQueue<LogRecord> queue = new ConcurrentLinkedQueue<>();
			
			// Returns a copy, so callers can iterate while logging continues.
			public LinkedList<LogRecord> get_records() {
				synchronized (queue) { return new LinkedList<>(queue); }
			}

			public void put_record(LogRecord l_record) {
				if(queue.size() < MAX_SIZE) {
					synchronized (queue) { queue.add(l_record); }
				}
			}
			
			// Removes records that have already been delivered, which frees room in the queue for
			// new ones.
			public void set_informed(Collection<LogRecord> l_records) {
				synchronized (queue) { 
					for(LogRecord record : l_records) {
						queue.remove(record);
					}
				}
			}

			@Override
			public void log(ELogType l_elt, String l_tag, Object l_message) {
				// A record passes when its type id is not above the level id. For example, with
				// level id 3, types with ids 0 to 3 are printed.
				if(get_level().get_id() >= l_elt.get_id()) {
					LogRecord record = new LogRecord(System.currentTimeMillis(), l_elt, l_tag, l_message);
					System.out.println(record.toString());
					if(remote_logging) put_record(record);
				}
			}
		};
		// Uses the default INFO level until flag parsing sets it again.
		log.set_level(ELogLevel.fromInt(log_level));
		
		if(0 != args.length) {
			// Help is shown only when it is the sole argument, and the process then exits with
			// status 1.
			if(1 == args.length && (args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("--help"))) {
				System.out.println("Devices controller of project 5277");
				System.out.println("Lib. version: 0.16");
				System.out.println("Author: jdoe(jdoe@example.com), company: ExampleCorp(info@example.com)");
				System.out.println();
				System.out.println("Usage: java -jar c5277.jar -e lib_device_id [args...]");
				System.out.println("Usage: java -jar c5277.jar [-a serial,key][args...]");
				System.out.println("	-c		traffic compress");
				System.out.println("	-l N		logging level 0-5 (5-panic)");
				System.out.println("	-p N		TCP/UDP port for server connecting (5277 default)");
				System.out.println("	-P N		TCP/UDP/UDPm2 protocol (" + ept.toString() + " default)");
				System.out.println("	-s		scenarios logging");
				System.out.println("	-j		protocol logging");
				System.out.println("	-dse		disable shell executing");
				System.out.println("	-w file		enable watchdog");
				System.out.println("	-siteid N	set site for registration:");
				System.out.println("				0 - localhost");
				System.out.println("				1 - main.example");
				System.out.println("				2 - auto.example");
				System.out.println("				3 - examplelab");
				System.out.println("	-h		help");
				System.exit(1);
			}
			else if(2 <= args.length && args[0].equals("-e")){
				String strLibId = args[1];
				
				// The id needs at least 10 characters: two 5-character fields, each an `x`
				// followed by 4 hex digits. For example, "x0001x0002" gives vendor 1 and device 2.
				// Shorter ids yield empty fields, which fail the `x` check. Characters after the
				// tenth are ignored.
				String vendor_hex = 10 <= strLibId.length() ? strLibId.substring(0, 5) : "";
				String device_hex = 10 <= strLibId.length() ? strLibId.substring(5, 10) : "";
				
				if(vendor_hex.startsWith("x") && device_hex.startsWith("x")) {
					// Non-hex digits throw `NumberFormatException` out of `main`.
					int vendor_id = Integer.valueOf(vendor_hex.substring(1), 16);
					int device_id = Integer.valueOf(device_hex.substring(1), 16);
					
					LinkedList<String> libDeviceParams = new LinkedList<>();
					for(int index = 2; index < args.length; index++) libDeviceParams.add(args[index]);
					
					Loader loader = new MainLoader();
					c5277_instance rootInst = new c5277_instance(log, info_sb.toString(), new MainStorage("system"));
					// The vendor goes in the upper 16 bits and the device in the lower 16. Vendor
					// 1 and device 2 give 0x10002.
					Instance devInst = loader.create_instance(EContentType.DEVICE_LIBRARY, vendor_id * 0x10000 + device_id, loader.getDeviceStorage(vendor_id * 0x10000 + device_id), rootInst);
					
					// A non-`Executable` instance falls through to exit status 1 without a
					// message.
					if(devInst instanceof Executable) {
						// Stays 1 if `libShellExec` throws.
						int result = 1;
						
						try { result = rootInst.libShellExec(devInst, libDeviceParams.toArray(new String[0])); }
						catch(Exception ex) { log.log(ELogType.ERR, "", ex); }
						
						rootInst.shutdown();
						System.exit(result);
					}
				}
				else System.out.println("Invalid data in -e parameter");
				
				System.exit(1);
			}
			else {
				// Flags are parsed in a single pass. Flags that take a value consume the next
				// argument via `++index`, and are ignored when no argument follows. Several flags
				// match by prefix, so "-level 3" also sets the log level.
				for(int index = 0; index < args.length; index++) {
					String arg = args[index];
					if(arg.startsWith("-l") && args.length > index + 1) log_level = Integer.parseInt(args[++index]);
					if(arg.startsWith("-p") && args.length > index + 1) tcp_port = udp_port = Integer.parseInt(args[++index]);
					if(arg.startsWith("-P") && args.length > index + 1) {
						String prot = args[++index];
						
						// Any unrecognised protocol name falls back to UDP.
						if(prot.equalsIgnoreCase("tcp")) ept = EProtocolType.TCP;
						else if(prot.equalsIgnoreCase("udpm2")) ept = EProtocolType.UDPm2;
						else ept = EProtocolType.UDP;
					}
					if(arg.startsWith("-w") && args.length > index + 1) watchdog_device = args[++index];
					// The value is "serial,key", with the serial in hex and the key optional. For
					// example, "-a 1f,abc" gives serial 31 and key "abc".
					if(arg.equals("-a") && args.length > index + 1) {
						String[] pairs = args[++index].split(",");
						
						serial = Long.parseLong(pairs[0].trim(), 16);
						if(1 < pairs.length) key = pairs[1].trim();
					}
					if(arg.equals("-c")) traffic_compress = true;
					if(arg.equals("-s")) scenarios_logging = true;
					if(arg.equals("-j")) protocol_logging = true;
					if(arg.startsWith("-siteid") && args.length > index + 1) site_id = Integer.parseInt(args[++index]);
					if(arg.equals("-dse")) shell_execute_allowed = false;
				}
				log.set_level(ELogLevel.fromInt(log_level));
			}
		}
		
		// The file is read only when the pair is incomplete. Each `serial` or `key` line found
		// there overwrites the value given on the command line.
		if(null == serial || null == key || key.isEmpty()) {
			try (Scanner file_sc =  new Scanner(new FileInputStream(System.getProperty("user.home") + File.separator + MainConfig.APP_PATH + File.separator + MainConfig.AUTH_CONFIG))) {
				String line;
				int comment_marker_pos;
				String[] pair;
				while(file_sc.hasNextLine()) {
					line = file_sc.nextLine();
					// A line such as "key abc # note" becomes "key abc " before trimming.
					if(0 == (comment_marker_pos = line.indexOf(COMMENT_MARKER))) continue; else if(-1 != comment_marker_pos) line = line.substring(0, comment_marker_pos);
					if(line.isEmpty()) continue;
					line = line.trim();
					// Splits at the first whitespace character, so "serial 1f" gives ["serial",
					// "1f"]. A one-word line has no `pair[1]`; the resulting exception is logged
					// and stops reading the remaining lines.
					pair = line.split("\\s", 2);
					
					if(pair[0].trim().equalsIgnoreCase("serial")) serial = Long.parseLong(pair[1].trim(), 16);
					if(pair[0].trim().equalsIgnoreCase("key")) key = pair[1].trim();
				}
			} catch (FileNotFoundException ex) {}
			catch (Exception ex) { log.log(ELogType.ERR, MainConfig.AUTH_CONFIG, ex); }
		}
		
		// After both sources are tried, a partial pair is dropped so the config receives null for
		// both values.
		if(null == serial || null == key || key.isEmpty()) {
			System.out.println("Auth pair is empty");
			serial = null;
			key = null;
		}

		c5277_instance inst = new c5277_instance(log, info_sb.toString(), new MainStorage("system"));
		inst.set_shell_execute_allowed(shell_execute_allowed);
		inst.set_protocol_logging(protocol_logging);
		inst.set_scenarios_logging(scenarios_logging);
		inst.set_traffic_compress(traffic_compress);
		// TCP uses `tcp_port`; UDP and UDPm2 use `udp_port`.
		inst.start(site_id, EProtocolType.TCP == ept ? tcp_port : udp_port, new MainConfig(inst, site_id, serial, key), new MainLoader(), null, ept);
		
		// The shutdown hook is registered only when a watchdog device is given.
		if(null != watchdog_device && !watchdog_device.isEmpty()) {
			inst.watchdog_enable(watchdog_device);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					inst.shutdown();
				}
			});
		}
		
		// Polls every 100 ms until the instance reports an exit status.
		do {
			Thread.sleep(100);
			exit_status = inst.get_exit_status();
		} while(null == exit_status);
		
		System.exit(exit_status);
	}
}
