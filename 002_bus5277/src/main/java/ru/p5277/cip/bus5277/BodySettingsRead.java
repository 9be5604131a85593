/*
 * Builds the two-byte request body that reads a block of settings, a start offset then a byte
 * count, each truncated to one byte by build_data.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

public class BodySettingsRead extends Body {
	private int data_offset;
	private int data_length;
	
	public BodySettingsRead(int l_data_offset, int l_data_length) throws Exception {
		// Only counts from 1 to 31 are accepted; 0, 32 or more throws.
		if(0 < l_data_length && 32 > l_data_length) {
			this.data_offset = l_data_offset;
			this.data_length = l_data_length;
		} else {
			throw new Exception("Incorrect data size");
		}
	}
	
	@Override
	public byte get_length() {
		return 2;
	}

	@Override
	void build_data(int l_offset, byte[] l_data) {
		int offset = 0;
		l_data[l_offset + offset++] = (byte)data_offset;
		l_data[l_offset + offset++] = (byte)data_length;
	}
	
	@Override
	public String toString() {
		return Utils.Byte2Hex(data_offset) + ',' + Utils.Byte2Hex(data_length);
	}
}
