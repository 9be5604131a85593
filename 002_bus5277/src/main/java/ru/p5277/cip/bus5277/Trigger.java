/*
 * Holds one trigger record: a header byte, a measurement channel, type and value, and a command
 * type, channel and parameter. The string constructor checks ranges and encodes the measurement
 * value into 1 to 4 bytes. Port measure types always get a 4-byte integer; other types are encoded
 * according to the measure type's var type. parse fills the same fields from a fixed 13-byte
 * binary record. get_meas_value turns the stored bytes back into text for a given var type.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;
import calnera.enums.EMeasureType;
import calnera.enums.EVarType;

import java.io.UnsupportedEncodingException;

public class Trigger {
	/**
	 * Single-bit values for the header byte.
	 */
	public final static int TRHB_E = 1;
	public final static int TRHB_M = 2;
	public final static int TRHB_I = 4;
	public final static int TRHB_N = 8;
	public final static int TRHB_T = 16;
	public final static int TRHB_D = 64;

	private int header;
	private int meas_channel;
	private int var_type_id;
	private int meas_type_id;
	private int cmd_type_id;
	private int cmd_channel;
	private byte[] meas_value;
	private byte[] cmd_param;

	public Trigger() {
	}

	public Trigger(int l_header, EMeasureType l_emt, int l_meas_channel,
			String l_meas_value, int l_command_type_id, int l_cmd_channel,
			String l_cmd_param) throws Exception {
		// Channels are limited to 0..31 because parse reads them from 5-bit fields.
		if (l_header < 0 || l_header >= 0x100)
			throw new Exception("Incorrect header");

		if (l_meas_channel < 0 || l_meas_channel >= 32)
			throw new Exception("Incorrect meas channel");

		// Measure type ids 100..163 leave id - 100 in 0..63, the 6-bit field parse reads.
		if (null == l_emt || l_emt.get_id() < 100 || l_emt.get_id() > 163)
			throw new Exception("Incorrect meas type");

		if (l_cmd_channel < 0 || l_cmd_channel >= 32)
			throw new Exception("Incorrect cmd channel");

		// Port types always use a 4-byte big-endian integer, whatever their var type; 258 becomes
		// 00 00 01 02.
		if (l_emt == EMeasureType.CNTR_PORT || l_emt == EMeasureType.DATA_PORT) {
			int tmp = Integer.parseInt(l_meas_value);
			meas_value = new byte[4];
			meas_value[0] = (byte) (tmp >> 24 & 0xff);
			meas_value[1] = (byte) (tmp >> 16 & 0xff);
			meas_value[2] = (byte) (tmp >> 8 & 0xff);
			meas_value[3] = (byte) (tmp << 0 & 0xff);
			var_type_id = 1;
		} else {
			switch (l_emt.get_var_type()) {
			case BOOLEAN:
				// Only "yes" or "1", in any letter case, mean true; any other text stores 0.
				boolean btmp = (l_meas_value.equalsIgnoreCase("yes") || l_meas_value
						.equalsIgnoreCase("1"));
				meas_value = new byte[1];
				int tbtmp = btmp ? 1 : 0;
				meas_value[0] = (byte) (tbtmp & 0xff);
				var_type_id = 1;
				break;
			case INTEGER:
				int itmp = Integer.parseInt(l_meas_value);
				meas_value = new byte[4];
				meas_value[0] = (byte) (itmp >> 24 & 0xff);
				meas_value[1] = (byte) (itmp >> 16 & 0xff);
				meas_value[2] = (byte) (itmp >> 8 & 0xff);
				meas_value[3] = (byte) (itmp << 0 & 0xff);
				var_type_id = 1;
				break;
			case FLOAT:
				float ftmp = Float.parseFloat(l_meas_value);
				// The integer part must fit one byte, hence the limit of about ±255.99.
				if (ftmp < -255.99 || ftmp > 255.99f)
					throw new Exception("Incorrect float value: "
							+ l_meas_value);
				meas_value = new byte[2];
				// Byte 0 holds the integer part of the absolute value. Byte 1 holds the
				// hundredths, 0..99, plus 0x80 when negative. So -3.25 encodes as 03 99 (25 +
				// 0x80).
				meas_value[0] = (byte) (ftmp >= 0 ? ftmp : ftmp * -1);
				meas_value[1] = (byte) ((Math.abs(ftmp) * 100) % 100 + (ftmp < 0 ? 0x80 : 0));
				var_type_id = 2;
				break;
			case TIME:
				// "HH:MM" becomes minutes since midnight in two big-endian bytes; "01:30" gives
				// 90, stored as 00 5A.
				String[] parts = l_meas_value.split(":");
				int ttmp = Integer.parseInt(parts[0]) * 60
						+ Integer.parseInt(parts[1]);
				meas_value = new byte[2];
				meas_value[0] = (byte) (ttmp >> 8 & 0xff);
				meas_value[1] = (byte) (ttmp >> 0 & 0xff);
				break;
			case HEXBYTES:
				// Hex text must decode to 1..4 bytes.
				meas_value = Utils.parseHexBinary(l_meas_value);
				if (0 == meas_value.length || meas_value.length > 4)
					throw new Exception("Incorrect hexbytes value: "
							+ l_meas_value);
				break;
			case STRING:
				// Text is encoded as KOI8-R and must take 1..4 bytes.
				meas_value = l_meas_value.getBytes("KOI8-R");
				if (0 == meas_value.length || meas_value.length > 4)
					throw new Exception("Incorrect sring value: "
							+ l_meas_value);
				var_type_id = 0;
				break;
			default:
				throw new Exception("Incorrect var type: "
						+ l_emt.get_var_type());
			}
		}

		header = l_header;
		meas_channel = l_meas_channel;
		meas_type_id = l_emt.get_id() - 100;
		cmd_type_id = l_command_type_id;
		cmd_channel = l_cmd_channel;
		// A null or empty parameter leaves cmd_param null; otherwise the hex text may decode to at
		// most 4 bytes.
		if (null != l_cmd_param && !l_cmd_param.isEmpty()) {
			cmd_param = Utils.parseHexBinary(l_cmd_param);
			if (cmd_param.length > 4)
				throw new Exception("Incorrect cmd param: "
						+ l_cmd_param);
		}
	}

	/**
	 * Byte 0 is the header. Bytes 1 and 4 each pack a 3-bit size (top bits) with a 5-bit channel,
	 * for the measurement and the command. Byte 2 packs the var type (top 2 bits) with the measure
	 * type (low 6 bits). Byte 3 is the command type. The measurement value starts at offset 5 and
	 * the command parameter at offset 9.
	 */
	public void parse(byte[] l_data, int l_offset, int l_length)
			throws Exception {
		if (13 != l_length)
			throw new Exception("Incorrect trigger data size");

		int offset = 0;

		header = l_data[l_offset + offset++] & 0xff;

		// A header of 0xff ends parsing at once, leaving every other field as it was.
		if (0xff == header)
			return;

		int octet = l_data[l_offset + offset++] & 0xff;
		int meas_value_size = (octet & 0xe0) >> 5;
		// A size of 0 leaves the value null rather than an empty array.
		meas_value = (0 == meas_value_size) ? null : new byte[meas_value_size];
		meas_channel = octet & 0x1f;

		octet = l_data[l_offset + offset++] & 0xff;
		var_type_id = octet >> 6;
		// Adding 100 restores the id range the constructor checks.
		meas_type_id = (octet & 0x3f) + 100;

		cmd_type_id = l_data[l_offset + offset++] & 0xff;

		octet = l_data[l_offset + offset++] & 0xff;
		int cmd_param_size = (octet & 0xe0) >> 5;
		cmd_param = (0 == cmd_param_size) ? null : new byte[cmd_param_size];
		cmd_channel = octet & 0x1f;

		if (null != meas_value)
			System.arraycopy(l_data, l_offset + 5, meas_value, 0,
					meas_value_size);

		if (null != cmd_param)
			System.arraycopy(l_data, l_offset + 9, cmd_param, 0,
					cmd_param_size);
	}

	/**
	 * Reads as many bytes as the given var type needs: 1 for boolean, 4 for integer, 2 for float
	 * and time. Var types with no case here give an empty string.
	 */
	public String get_meas_value(EVarType l_evt)
			throws UnsupportedEncodingException {
		String result = "";
		switch (l_evt) {
		case BOOLEAN:
			result = 0 == meas_value[0] ? "0" : "1";
			break;
		case INTEGER:
			// Built in a long so the 4 bytes read as unsigned; FF FF FF FF gives 4294967295.
			long itmp = ((((long) meas_value[0]) & 0xff) << 24)
					+ ((((long) meas_value[1]) & 0xff) << 16)
					+ ((((long) meas_value[2]) & 0xff) << 8)
					+ (meas_value[3] & 0xff);
			result = Long.toString(itmp);
			break;
		case FLOAT:
			// Decodes the constructor's float layout: 03 99 gives 3 + 25/100 with the sign bit
			// set, so -3.25.
			float ftmp = ((float) (meas_value[0] & 0xff) + (float) (meas_value[1] & 0x7f) / 100F)
					* (0 == (meas_value[1] & 0x80) ? 1 : -1);
			result = Float.toString(ftmp);
			break;
		case TIME:
			// Zero-pads both parts, so 90 minutes prints as "01:30".
			int ttmp = ((meas_value[0] & 0xff) << 8) + (meas_value[1] & 0xff);
			int hours = ttmp / 60;
			int minutes = ttmp % 60;
			result = (hours < 10 ? "0" : "") + Integer.toString(hours) + ":"
					+ (minutes < 10 ? "0" : "") + Integer.toString(minutes);
			break;
		case HEXBYTES:
			result = Utils.printHexBinary(meas_value);
			break;
		case STRING:
			result = new String(meas_value, "KOI8-R");
			break;
		}
		return result;
	}

	public int get_header() {
		return header;
	}

	public int get_meas_channel() {
		return meas_channel;
	}

	public int get_var_type_id() {
		return var_type_id;
	}

	public int get_meas_type_id() {
		return meas_type_id;
	}

	public int get_cmd_type_id() {
		return cmd_type_id;
	}

	public int get_cmd_channel() {
		return cmd_channel;
	}

	public byte[] get_meas_value() {
		return meas_value;
	}

	public byte[] get_cmd_param() {
		return cmd_param;
	}
};
