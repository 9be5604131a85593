/*
 * Builds a one-byte body naming the trigger to read; the number keeps only its low 8 bits.
 */
package ru.p5277.cip.bus5277;

public class BodyTriggerRead extends Body {
	private int trigger_num;
	
	public BodyTriggerRead(int l_trigger_num) throws Exception {
		trigger_num = l_trigger_num;
	}
	
	@Override
	public byte get_length() {
		return 1;
	}
	
	@Override
	void build_data(int l_offset, byte[] l_data) {
		l_data[l_offset] = (byte) trigger_num;
	}
}
