package calnera.listeners;

import calnera.interfaces.Interface;

public interface InterfaceDetectHandler {

	/**
	 * Interface found
	 * 
	 * @param l_iface
	 *            - Detected Interface
	 * @return Given interface address (may be null)
	 * @throws Exception
	 *             on error
	 */
	public String found(Interface l_iface) throws Exception;

	/**
	 * Interface lost
	 * 
	 * @param l_iface
	 *            - Lost Interface
	 * @throws Exception
	 *             on error
	 */
	public void lost(Interface l_iface) throws Exception;

}
