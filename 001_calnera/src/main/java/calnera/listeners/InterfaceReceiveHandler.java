package calnera.listeners;

import calnera.Packet;

public interface InterfaceReceiveHandler {
	/**
	 * Got packet
	 * 
	 * @param l_req
	 *            - Received packet
	 * @return Request packet with saved result
	 */
	public Packet got_packet(Packet l_req);
}
