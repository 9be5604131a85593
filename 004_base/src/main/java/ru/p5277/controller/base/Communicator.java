/*
 * Runs the controller's link to the server on its own thread. Each loop sends an inform, and while
 * online pulls the server's project and scenarios block when their timestamps call for it. It then
 * sleeps INFORM_PERIOD seconds unless force() wakes it. The inform answer sets the link state, the
 * clock delta and the server timestamps that sync() compares against. Other threads hand in
 * orders, inform messages and downloaders through collections that each have their own lock;
 * shutdown() ends the loop and stops the registered downloaders.
 */
package ru.p5277.controller.base;

import calnera.enums.ELogType;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.network.download.Downloader;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

// The server link: an inform every INFORM_PERIOD seconds and on force(); the server's project and scenarios block
public class Communicator extends Thread
{
	private final c5277_instance root_inst;
	private final Object mutex = new Object();
	private volatile boolean enabled = true;
	/**
	 * Set by force() and cleared after each wait, both under mutex. A force() that arrives while
	 * inform() or sync() is running stays set, so the next wait is skipped instead of the call
	 * being lost.
	 */
	private boolean forced = false;

	private volatile EState state = EState.OFFLINE;
	/**
	 * Starts at construction, so getOfflineTime counts from there until the first successful
	 * inform.
	 */
	private volatile long offline_since = System.currentTimeMillis();

	private final LinkedList<Order> orders = new LinkedList<>();
	private final HashMap<Long, LinkedList<InformMessage>> ims = new HashMap<>();
	private final HashMap<EContentType, Downloader> downloaders = new HashMap<>();

	/**
	 * The server's last reported stamps. They stay null until an answer carries them, and sync()
	 * fetches nothing while they are null.
	 */
	private volatile Long server_project_timestamp = null;
	private volatile Long server_scenarios_timestamp = null;
	/**
	 * Set by the reset_local_* methods and cleared only after the server's copy has been fetched
	 * and applied, so a failed fetch is tried again on the next loop.
	 */
	private volatile boolean project_reset = false;
	private volatile boolean scb_reset = false;
	private Long project_applied = null;	// server timestamps of the copies applied last (no refetch of the same copy)
	private Long scb_applied = null;

	// Built before the settings load: touches neither the config nor the WClient here
	public Communicator(c5277_instance l_root_inst)
	{
		super("Communicator");
		root_inst = l_root_inst;
	}

	@Override
	public void run()
	{
		while(enabled)
		{
			inform();
			// Runs only when this loop's inform succeeded, because any failure in inform() sets
			// OFFLINE first.
			if(enabled && EState.ONLINE == state) sync();

			synchronized(mutex)
			{
				try
				{
					// The wait is skipped when a force() came in during the loop or shutdown has
					// begun; an interrupt just starts the next loop early.
					if(!forced && enabled) mutex.wait(c5277_instance.INFORM_PERIOD * 1000L);
				}
				catch(InterruptedException ex) {}
				forced = false;
			}
		}
	}

	// Harmless before start and in BY_CLIENT mode
	public void force()
	{
		synchronized(mutex)
		{
			forced = true;
			mutex.notify();
		}
	}

	public void shutdown()
	{
		enabled = false;
		// Wakes the loop so it sees enabled=false without waiting out the period.
		force();
		LinkedList<Downloader> _downloaders;
		synchronized(downloaders)
		{
			// The downloaders are stopped from a copy, outside the map's lock.
			_downloaders = new LinkedList<>(downloaders.values());
		}
		for(Downloader downloader : _downloaders) downloader.shutdown();
	}

	//***** Inform *****
	private void inform()
	{
		WClient wc = root_inst.get_wc();
		Config config = root_inst.getConfig();
		// Before the client and settings exist there is nothing to send, and the state is left as
		// it is.
		if(null == wc || null == config) return;

		try
		{
			Project project = config.getProject();
			ScenariosBlock scb = config.get_scenarios_block();
			Data data = new Data(root_inst);

			wPacket request = new wPacket(EProtocolCode.CNTR_INFORM);
			wObject body = request.get_body();
			body.add(new wNumber(wDict.SERIAL, config.get_serial()));
			body.add(new wBytes(wDict.HASH, config.get_hash()));
			body.add(new wString(wDict.VERSION, c5277_instance.VERSION));
			body.add(new wString(wDict.INFO, root_inst.get_info()));
			body.add(new wNumber(wDict.START, root_inst.get_start_timestamp()));
			body.add(new wNumber(wDict.PROJECT_TIMESTAMP, null == project ? 0L : project.get_timestamp()));
			body.add(new wNumber(wDict.SCENARIOS_TIMESTAMP, null == scb ? 0L : scb.get_timestamp()));
			// Device data goes out only with a project and is marked informed only after an OK
			// answer, so a failed inform sends it again next time.
			if(null != project) data.append(body);

			long sent = System.currentTimeMillis();
			wPacket answer = wc.request(request);
			// Any code other than OK becomes an exception and takes the same offline path as a
			// network failure.
			if(EProtocolCode.OK != EProtocolCode.fromId(answer.get_code()))
			{
				throw new Exception("Inform answer " + EProtocolCode.fromId(answer.get_code()));
			}
			if(null != project) data.set_informed();
			set_state(EState.ONLINE);

			wObject w_answer = answer.get_body();
			if(w_answer.contains(wDict.TIMESTAMP))
			{
				long now = System.currentTimeMillis();
				// The delta is server time minus the midpoint of send and receive. For example,
				// sent at 1000, answered at 1200 and server 5100 gives 5100 − 1100 = 4000 ms.
				root_inst.set_time_delta(w_answer.get(wDict.TIMESTAMP).getLong() - (sent + now) / 2);
			}
			// A stamp missing from the answer leaves the previous value in place.
			if(w_answer.contains(wDict.PROJECT_TIMESTAMP)) set_server_project_timestamp(w_answer.get(wDict.PROJECT_TIMESTAMP).getLong());
			if(w_answer.contains(wDict.SCENARIOS_TIMESTAMP)) set_server_scenarios_timestamp(w_answer.get(wDict.SCENARIOS_TIMESTAMP).getLong());
		}
		catch(Exception ex)
		{
			// Logged only on the ONLINE to OFFLINE change, so repeated failures while offline add
			// nothing to the log.
			if(EState.ONLINE == state) root_inst.log(ELogType.ERR, "Communicator", ex.toString());
			set_state(EState.OFFLINE);
		}
	}

	private void set_state(EState l_state)
	{
		if(state == l_state) return;
		// Stamped only on entering OFFLINE, so the offline time keeps growing across failed
		// informs.
		if(EState.ONLINE != l_state) offline_since = System.currentTimeMillis();
		state = l_state;
		root_inst.log(ELogType.INF, "Communicator", "State " + l_state);
	}

	public EState get_state()
	{
		return state;
	}

	// Milliseconds since the link went down, 0 while online
	public long getOfflineTime()
	{
		return EState.ONLINE == state ? 0L : System.currentTimeMillis() - offline_since;
	}

	//***** Project and scenarios block of the server *****
	// A server copy that differs from a local one not locally modified (negative timestamp) is fetched and applied
	private void sync()
	{
		Config config = root_inst.getConfig();
		try
		{
			Project project = config.getProject();
			long local = null == project ? 0L : project.get_timestamp();
			Long server = server_project_timestamp;
			// Fetches when the server has reported a stamp and either a reset was asked for, or
			// the local stamp is non-negative, differs from the server's and that server stamp was
			// not applied already. Local 100, server 120 and nothing applied fetch; local −5
			// fetches only on reset. With no project, local is 0, so any non-zero server stamp
			// fetches.
			if(null != server && (project_reset || (0 <= local && local != server && !server.equals(project_applied))))
			{
				wObject w_project = fetch(EProtocolCode.PROJECT_GET, wDict.PROJECT);
				if(null != w_project)
				{
					Project new_project = new Project(root_inst, w_project);
					// The running project's licence is carried into the new one through
					// config.update_license.
					if(null != project)
					{
						byte[] license = config.update_license(project.get_controller().get_license(), project.get_timestamp(), new_project.get_timestamp());
						new_project.get_controller().set_license(license);
					}
					config.set_project(new_project);
					config.save();
					project_reset = false;
					// Recording the server stamp stops a refetch when the applied project's own
					// stamp differs from the one the server reported.
					project_applied = server;
					root_inst.log(ELogType.INF, "Communicator", "Project of the server applied");
				}
			}

			ScenariosBlock scb = config.get_scenarios_block();
			local = null == scb ? 0L : scb.get_timestamp();
			server = server_scenarios_timestamp;
			// Same rule as for the project, but a local block must exist, because the fetched
			// block is applied onto it rather than replacing it.
			if(null != scb && null != server && (scb_reset || (0 <= local && local != server && !server.equals(scb_applied))))
			{
				wObject w_scb = fetch(EProtocolCode.SCB_GET, wDict.SCB);
				if(null != w_scb)
				{
					new ScenariosBlock(root_inst, w_scb).apply(scb);
					config.save();
					scb_reset = false;
					scb_applied = server;
					root_inst.log(ELogType.INF, "Communicator", "Scenarios block of the server applied");
				}
			}
		}
		catch(Exception ex)
		{
			// The flags and applied stamps stay as they were, so the next online loop tries again;
			// the link state is not changed.
			root_inst.log(ELogType.ERR, ex);
		}
	}

	private wObject fetch(EProtocolCode l_code, wDict l_key) throws Exception
	{
		wPacket request = new wPacket(l_code);
		request.get_body().add(new wNumber(wDict.SERIAL, root_inst.getConfig().get_serial()));
		wPacket answer = root_inst.get_wc().request(request);
		// Returns null on any code other than OK, and sync() then leaves everything for the next
		// loop.
		if(EProtocolCode.OK != EProtocolCode.fromId(answer.get_code())) return null;
		return answer.get_body().get(l_key);
	}

	public void set_server_project_timestamp(Long l_timestamp)
	{
		server_project_timestamp = l_timestamp;
	}

	public void set_server_scenarios_timestamp(Long l_timestamp)
	{
		server_scenarios_timestamp = l_timestamp;
	}

	// Drops the local mark: the server's copy is taken on the next sync
	public void reset_local_project()
	{
		// The fetch still needs a server stamp; the flag overrides a negative or already applied
		// local stamp.
		project_reset = true;
	}

	public void reset_local_scb()
	{
		scb_reset = true;
	}

	//***** Orders to report *****
	public void add_order(Order l_order)
	{
		synchronized(orders)
		{
			// An order equal to a queued one is not queued twice.
			if(!orders.contains(l_order)) orders.add(l_order);
		}
	}

	public LinkedList<Order> get_orders_copy()
	{
		synchronized(orders)
		{
			// A snapshot the caller uses without the lock. It later passes the reported orders to
			// remove_orders, which keeps any orders added meanwhile.
			return new LinkedList<>(orders);
		}
	}

	public void remove_orders(LinkedList<Order> l_orders)
	{
		synchronized(orders)
		{
			orders.removeAll(l_orders);
		}
	}

	//***** Inform messages per location (Data locks on the list it gets) *****
	public void add_inform_message(InformMessage l_im)
	{
		LinkedList<InformMessage> list;
		// The map's lock covers only finding or creating the list; the add takes the list's own
		// lock, the one readers of get_ims hold.
		synchronized(ims)
		{
			list = ims.get(l_im.get_location_id());
			if(null == list)
			{
				list = new LinkedList<>();
				ims.put(l_im.get_location_id(), list);
			}
		}
		synchronized(list)
		{
			list.add(l_im);
		}
	}

	public LinkedList<InformMessage> get_ims(long l_location_id)
	{
		synchronized(ims)
		{
			// Returns the live list, not a copy, or null when the location has none.
			return ims.get(l_location_id);
		}
	}

	public void set_ims_informed(LinkedList<InformMessage> l_ims)
	{
		LinkedList<LinkedList<InformMessage>> lists;
		synchronized(ims)
		{
			lists = new LinkedList<>(ims.values());
		}
		for(LinkedList<InformMessage> list : lists)
		{
			synchronized(list)
			{
				// Each informed message is removed from whichever location list holds it, with one
				// list locked at a time.
				list.removeAll(l_ims);
			}
		}
	}

	//***** Downloaders *****
	public Downloader get_downloader(EContentType l_type)
	{
		synchronized(downloaders)
		{
			return downloaders.get(l_type);
		}
	}

	public void add_downloader(EContentType l_type, Downloader l_downloader)
	{
		synchronized(downloaders)
		{
			// One downloader per content type; a new one replaces the previous one.
			downloaders.put(l_type, l_downloader);
		}
	}

	public void remove_downloader(EContentType l_type, Downloader l_downloader)
	{
		synchronized(downloaders)
		{
			// Removes only while the type still maps to this downloader, so an older one cannot
			// drop its replacement.
			downloaders.remove(l_type, l_downloader);
		}
	}
}
