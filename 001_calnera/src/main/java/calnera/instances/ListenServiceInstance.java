/*
 * Holds interface receivers by uid for a listening service. A timer polls every 5000 ms and sends
 * an echo on each uid that some instance has asked to keep connected. The echo is sent only when
 * that uid's receiver is connected and its interface is not locked. keep_connection_by_uid is
 * guarded by its own lock and is snapshotted before the loop, so set_keep_connection can run
 * during a poll. disable stops the timer and shuts down every receiver.
 */
package calnera.instances;

import calnera.LogHandler;
import calnera.enums.ELogType;
import calnera.listeners.InterfaceReceiver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ListenServiceInstance extends ServiceInstance
{
    private static final int PERIOD = 5000;
    protected HashMap<String, Long> last_arrival = new HashMap <String, Long>();
    protected HashMap<String, InterfaceReceiver> receivers_by_uid;
    protected HashMap<String, Instance> keep_connection_by_uid;

    private Timer timer;

    public ListenServiceInstance(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
        receivers_by_uid = new HashMap<String, InterfaceReceiver>();
        keep_connection_by_uid = new HashMap<String, Instance>();
        // new Timer() runs a non-daemon thread, which lives until disable cancels it.
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Copying the keys under the lock lets the loop run without holding it and without
                // failing on concurrent changes.
                final LinkedList<String> uids;
                synchronized(keep_connection_by_uid)
                {
                    uids = new LinkedList<String>(keep_connection_by_uid.keySet());
                }
                InterfaceReceiver il;

                for(String uid : uids)
                {
                    il = receivers_by_uid.get(uid);

                    if((null != il) && (il.get_iface().get_connected().get()))
                    {
                        try
                        {
                            if(!il.get_iface().is_locked())
                            {
                                il.echo();
                            }
                        }
                        catch(Exception ex)
                        {
                            // Logging here instead of rethrowing keeps the timer alive, because an
                            // exception escaping run would end the Timer thread.
                            log(ELogType.ERR, ex);
                        }
                    }
                }
            }
        }, PERIOD, PERIOD);
    }

    public HashMap<String, InterfaceReceiver> get_receivers_by_uid()
    {
        return receivers_by_uid;
    }

    public void disable()
    {
        super.disable();
        timer.cancel();

        for(InterfaceReceiver receiver : receivers_by_uid.values())
        {
            try
            {
                // Errors are ignored so that one failing receiver does not stop the rest from
                // being disabled.
                receiver.disable();
            }
            catch (Exception e)
            {
            }
        }

        receivers_by_uid.clear();
    }

    /**
     * Holds one requester per uid, so a later request replaces an earlier one, and any single
     * false removes the uid whoever asked.
     */
    public void set_keep_connection(Instance l_requester, String l_uid, boolean l_keep)
    {
        synchronized(keep_connection_by_uid)
        {
            if(l_keep)
                keep_connection_by_uid.put(l_uid, l_requester);
            else
                keep_connection_by_uid.remove(l_uid);
        }
    }

    public Instance get_keep_connection(String l_uid)
    {
        return keep_connection_by_uid.get(l_uid);
    }

    /**
     * Returns null when no arrival has been recorded for the uid.
     */
    public Long get_last_arrival(String l_uid)
    {
        return last_arrival.get(l_uid);
    }
}
