/*
 * Checks SessionManager lifetimes: with a 1000 ms timeout each alive_update refreshes the session,
 * and sessions that are null, unknown or closed report false.
 */
package ru.p5277.controller.base.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.p5277.controller.base.c5277_instance;

class SessionManagerTest
{
	@Test
	void session_lives_while_used_and_expires_when_unused() throws Exception
	{
		// Timeout 1000 ms: each check below comes 600 ms after the last use, until the 1500 ms
		// gap.
		SessionManager sm = new SessionManager(new c5277_instance(), 1000);
		long id = sm.create_session();

		assertTrue(sm.alive_update(id));
		Thread.sleep(600);
		assertTrue(sm.alive_update(id));	// refreshed
		Thread.sleep(600);
		assertTrue(sm.alive_update(id));	// 1200 ms after opening, but used 600 ms ago
		Thread.sleep(1500);
		assertFalse(sm.alive_update(id));	// unused past the timeout
		assertFalse(sm.alive_update(id));
	}

	@Test
	void unknown_null_and_closed_sessions_are_not_alive() throws Exception
	{
		// Built with the default timeout, which these short checks never reach.
		SessionManager sm = new SessionManager(new c5277_instance());
		long id1 = sm.create_session();
		long id2 = sm.create_session();

		assertNotEquals(id1, id2);
		assertFalse(sm.alive_update(null));
		// id1 ^ 1 differs from id1 in its lowest bit and stands for an id never handed out.
		assertFalse(sm.alive_update(id1 ^ 1L));
		sm.close_session(id1);
		assertFalse(sm.alive_update(id1));
		assertTrue(sm.alive_update(id2));
	}
}
