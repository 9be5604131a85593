/*
 * Tracks local client sessions in a map from session id to last access time, with every public
 * method synchronized on the manager. Expiry is lazy: creating a session and checking one first
 * drop the sessions idle longer than the timeout.
 */
package ru.p5277.controller.base.network;

import calnera.enums.ELogType;

import java.security.SecureRandom;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

// Sessions of the local clients: random ids, ended after SESSION_TIMEOUT without use
public class SessionManager
{
	public static final long SESSION_TIMEOUT = 30 * 60 * 1000L;

	private final c5277_instance root_inst;
	private final long timeout;
	private final SecureRandom random = new SecureRandom();
	private final HashMap<Long, Long> last_access = new HashMap<>();

	public SessionManager(c5277_instance l_root_inst)
	{
		this(l_root_inst, SESSION_TIMEOUT);
	}

	/**
	 * The package-private constructor lets code in the same package set another timeout.
	 */
	SessionManager(c5277_instance l_root_inst, long l_timeout)
	{
		root_inst = l_root_inst;
		timeout = l_timeout;
	}

	public synchronized long create_session()
	{
		expire();
		long session_id;
		do
		{
			// Masking the sign bit keeps ids positive; zero and ids already in use are drawn
			// again.
			session_id = random.nextLong() & Long.MAX_VALUE;
		}
		while(0 == session_id || last_access.containsKey(session_id));

		last_access.put(session_id, System.currentTimeMillis());
		root_inst.log(ELogType.DBG, "Session opened, total:" + last_access.size());
		return session_id;
	}

	// true and refreshed while the session is alive
	public synchronized boolean alive_update(Long l_session_id)
	{
		expire();
		if(null == l_session_id || !last_access.containsKey(l_session_id))
		{
			return false;
		}
		last_access.put(l_session_id, System.currentTimeMillis());
		return true;
	}

	public synchronized void close_session(Long l_session_id)
	{
		// Closing an unknown, expired or null id does nothing and logs nothing.
		if(null != last_access.remove(l_session_id))
		{
			root_inst.log(ELogType.DBG, "Session closed, total:" + last_access.size());
		}
	}

	private void expire()
	{
		long now = System.currentTimeMillis();
		// An entry idle for exactly the timeout survives; only a strictly longer gap removes it.
		last_access.values().removeIf(l_ts -> now - l_ts > timeout);
	}
}
