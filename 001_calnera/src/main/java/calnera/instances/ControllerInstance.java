/*
 * Abstract instance for a controller, whose subclasses look up the service instances matching a
 * first and a second id.
 */
package calnera.instances;

import calnera.LogHandler;

import java.util.LinkedList;

public abstract class ControllerInstance extends Instance
{
    public ControllerInstance(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    public abstract LinkedList<ServiceInstance> get_service_instances(Integer l_first_id, Integer l_second_id);
}
