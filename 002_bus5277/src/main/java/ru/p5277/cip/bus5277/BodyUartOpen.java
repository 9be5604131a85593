/*
 * Extends the interface-open body with serial settings. build_data lets the parent write its bytes
 * first, then appends baud rate, data bits, stop bits and parity id, so the length is the parent's
 * plus 4.
 */
package ru.p5277.cip.bus5277;

import calnera.enums.EInterfaceType;
import calnera.enums.ESerialParity;

public class BodyUartOpen extends BodyIfaceOpen {
	private int baudrate;
	
	private int databits;
	private int stopbits;
	private ESerialParity parity;
		
	public BodyUartOpen(EInterfaceType l_iface_type, byte l_iface_num, int l_baudrate, int l_databits, int l_stopbits, ESerialParity l_parity) {
		super(l_iface_type, l_iface_num);
		baudrate = l_baudrate;
		databits = l_databits;
		stopbits = l_stopbits;
		parity = l_parity;
	}
	
	@Override
	public byte get_length() {
		return (byte)(super.get_length() + 4);
	}
	
	@Override
	void build_data(int l_offset, byte[] l_data) {
		int offset  = l_offset;
		super.build_data(offset + 0, l_data);
		offset += super.get_length();
		
		// Baud rate is sent in units of 2400
		l_data[offset++] = (byte) (baudrate / 2400);
		l_data[offset++] = (byte) databits;
		l_data[offset++] = (byte) stopbits;
		l_data[offset++] = (byte) parity.get_id();
	}
	
	@Override
	public String toString() {
		return type.toString() + ' ' + Integer.toString(baudrate) + ' ' + Integer.toString(databits) + parity.get_letter() + Integer.toString(stopbits);
    }
}
