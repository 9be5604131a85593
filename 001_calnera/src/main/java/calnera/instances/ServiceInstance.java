package calnera.instances;

import calnera.LogHandler;
import calnera.ServiceHandler;
import calnera.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceInstance extends Instance {

	/** Service handler */
	protected ServiceHandler service_handler = null;
	/**
	 * Constructor
	 * 
	 * @param l_log
	 *            - Log handler
	 */
	public ServiceInstance(LogHandler l_log, long l_time_delta) {
		super(l_log, l_time_delta);
	}
	/**
	 * Init instance
	 * 
	 * @param l_params
	 *            - Parameters map (param type => param value)
	 * @param l_service_handler
	 *            - Service handler
	 * @return Init result
	 */
	public abstract EProcResult init(HashMap<Integer, String> l_params,
			ServiceHandler l_service_handler);
	/**
	 * Get Service handler
	 * 
	 * @return Service handler
	 */
	public ServiceHandler get_service_handler() {
		return service_handler;
	}
	@Override
	public Object get(Object l_key) {
		return null;
	}
	@Override
	public boolean set(Object l_key, Object l_value) {
		return false;
	}

}
