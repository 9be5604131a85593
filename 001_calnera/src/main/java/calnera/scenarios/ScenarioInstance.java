/*
 * Base for scenarios, declaring an init step that takes users, places and devices and an exec step
 * that takes measures and messages, each reporting success as a boolean. It also supplies a clock
 * shifted by a fixed offset.
 */
package calnera.scenarios;

import calnera.LogHandler;
import calnera.scenarios.info.messages.Message;

import java.util.Collection;
import java.util.Map;

public abstract class ScenarioInstance {
	protected LogHandler      lh;
	private   long            time_delta = 0;

	public ScenarioInstance(final LogHandler   l_log, 
					        final long         l_time_delta) {
		lh     = l_log;
		time_delta = l_time_delta;
	}
	
	public abstract boolean init(final Map<String, SCUser> l_users, 
								 final Map<String, SCPlace> l_places, 
								 final Map<Long,SCDevice> l_devices);
	public abstract boolean exec(final Map<Long, SCMeasures> l_measures, 
			final Collection<Message> l_messages);	

    /**
     * Adds the offset to wall-clock milliseconds, e.g. a delta of 60000 reads one minute ahead.
     */
    public long get_time() {
    	return System.currentTimeMillis() + time_delta;
    }
}
