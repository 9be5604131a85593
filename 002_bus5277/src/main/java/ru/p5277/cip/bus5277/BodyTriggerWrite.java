/*
 * Packs a trigger number and a Trigger's settings into a fixed 14-byte body: six packed header
 * bytes, then the measured value copied to offset 6 and the command parameter copied to offset 10.
 */
package ru.p5277.cip.bus5277;

public class BodyTriggerWrite extends Body {
	private int trigger_num;
	private Trigger trigger;
	
	public BodyTriggerWrite(int l_trigger_num, Trigger l_trigger) throws Exception {
		trigger_num = l_trigger_num;
		trigger = l_trigger;
	}
	
	@Override
	public byte get_length() {
		return 14;
	}
	
	@Override
	void build_data(int l_offset, byte[] l_data) {
		int offset = 0;
		l_data[l_offset + offset++] = (byte) trigger_num;
		l_data[l_offset + offset++] = (byte) trigger.get_header();
		// The top three bits hold the value length (0 when null) and the low bits the channel,
		// e.g. a 2-byte value on channel 3 gives 2<<5 | 3 = 0x43.
		l_data[l_offset + offset++] = (byte) ((null == trigger.get_meas_value() ? 0 : trigger.get_meas_value().length << 5) | trigger.get_meas_channel());
		l_data[l_offset + offset++] = (byte) ((trigger.get_var_type_id() << 6) | trigger.get_meas_type_id());
		l_data[l_offset + offset++] = (byte) trigger.get_cmd_type_id();
		l_data[l_offset + offset++] = (byte) ((null == trigger.get_cmd_param() ? 0 : trigger.get_cmd_param().length << 5) | trigger.get_cmd_channel());
		if(null != trigger.get_meas_value())
			System.arraycopy(trigger.get_meas_value(), 0, l_data, l_offset + 6, trigger.get_meas_value().length);
		if(null != trigger.get_cmd_param())
			System.arraycopy(trigger.get_cmd_param(), 0, l_data, l_offset + 10, trigger.get_cmd_param().length);
	}
}
