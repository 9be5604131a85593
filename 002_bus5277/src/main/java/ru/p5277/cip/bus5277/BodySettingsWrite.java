/*
 * Builds a settings write body: one offset byte followed by the raw data bytes, so its length is
 * the data size plus one. Data is either passed in, checked to be 1 to 31 bytes, or a zero-filled
 * array of the given length.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

public class BodySettingsWrite extends BodyRaw {
	private int data_offset;
	
	public BodySettingsWrite(int l_data_offset, int l_data_length) throws Exception {
		data = new byte[l_data_length];
		this.data_offset = l_data_offset;
	}
	
	public BodySettingsWrite(int l_data_offset, byte[] l_data) throws Exception {
		if(0 < l_data.length && 32 > l_data.length) {
			this.data_offset = l_data_offset;
			this.data = l_data;
		} else {
			throw new Exception("Incorrect data size");
		}
	}
		
	@Override
	public byte get_length() {
		return (byte) (1 + data.length);
	}

	@Override
	void build_data(int l_offset, byte[] l_data) {
		int offset = 0;
		l_data[l_offset + offset++] = (byte)data_offset;
		// Data follows the offset byte, starting at l_offset + 1.
		System.arraycopy(data, 0, l_data, l_offset + offset, data.length);
	}
		
	@Override
	public String toString() {
		return Utils.Byte2Hex(data_offset) + '[' + Utils.printHexBinary(data) + ']';
	}
}
