/*
 * Decodes and builds bus frames laid out as address, total length, function or response code, an
 * optional 8-byte UID, a body, and a trailing CRC8 from Utils.CRC8_1w over every earlier byte. The
 * constructor taking a Packet checks the received bytes in order: length, CRC, size byte, then the
 * address high bit. It then picks function or response by bit 0x80 of the code, and UID addressing
 * when the address is 127 and code bit 0x40 is set. The other constructors store a function, a
 * destination and an optional body, then call build_data to fill raw_data and length.
 */
package ru.p5277.cip.bus5277;

import calnera.Packet;
import calnera.Utils;

import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class Bus5277Packet extends Packet {
	private Byte addr;
	private byte[] uid;
	private EFunc ef = null;
	private EResp er = null;
	private boolean history = false;
	private Body body = null;

	public Bus5277Packet() {
	}

	public Bus5277Packet(Packet l_packet) throws Exception {
		super(l_packet);

		// Frame length must be 2..40 bytes before the CRC is read.
		if (length < 2 || length > 40)
			throw new Exception("Incorrect packet data length:"
					+ Integer.toString(l_packet.get_length()));

		// The CRC covers all bytes but the last, which holds the CRC; a 5-byte frame checks bytes
		// 0..3 against byte 4.
		byte crc8 = Utils.CRC8_1w(raw_data, l_packet.get_offset(), length - 1);

		if (crc8 != raw_data[l_packet.get_offset() + length - 1])
			throw new Exception("Invalid CRC");

		byte size = raw_data[l_packet.get_offset() + 1];

		// The minimum of 4 is address, size, code and CRC with no body.
		if (size < 4 || size > 40)
			throw new Exception("Incorrect packet size:" + Byte.toString(size));

		addr = raw_data[l_packet.get_offset() + 0];

		// Addresses are 0..127, so the high bit must be clear.
		if (0 != (addr & 0x80))
			throw new Exception("Got exstrascan bit");

		// The code is masked to 0..255 so the 0x80 and 0x40 bit tests see the unsigned byte.
		int code = raw_data[l_packet.get_offset() + 2] & 0xff;
		// addressed by 8-byte UID: address 127 and 64 added to the code, as build_data does
		boolean by_uid = 127 == addr && 0 != (code & 0x40);

		// In UID mode 64 is taken off before lookup, so code 0x45 with address 127 looks up
		// function 5.
		if (0 == (code & 0x80)) {
			ef = EFunc.fromInt(by_uid ? code - 64 : code);

			if (EFunc._UNSUPPORTED == ef)
				throw new UnsupportedOperationException("Unsupported function, id:"
						+ Integer.toHexString(code));
		} else {
			er = EResp.fromInt(by_uid ? code - 64 : code);

			if (EResp._UNSUPPORTED == er)
				throw new UnsupportedOperationException("Unsupported response, id:"
						+ Integer.toHexString(code));
		}

		// The body follows the 3 header bytes and excludes them and the CRC, hence length - 4; in
		// UID mode it starts after the UID at offset 11, hence length - 12.
		if (!by_uid) {
			// addressed by bus address
			if (size > 4)
				body = new BodyRaw(raw_data, l_packet.get_offset() + 3,
						length - 4);
		} else {
			// addressed by 8-byte UID
			addr = null;
			// The UID occupies offsets 3..10, right after the code byte.
			uid = new byte[8];
			System.arraycopy(raw_data, l_packet.get_offset() + 3, uid, 0, 8);

			if (size > 12)
				body = new BodyRaw(raw_data, l_packet.get_offset() + 11,
						length - 12);
		}
	}

	public Bus5277Packet(EFunc l_ef, int l_dst_addr) throws Exception {
		ef = l_ef;
		if (l_dst_addr < 0 || l_dst_addr > 127)
			throw new Exception("Incorrect addr");
		addr = (byte) l_dst_addr;
		seq_num = l_dst_addr;
		build_data();
	}

	public Bus5277Packet(EFunc l_ef, byte[] l_uid) throws Exception {
		ef = l_ef;
		if (null == l_uid || 8 != l_uid.length)
			throw new Exception("Incorrect UID");
		addr = null;
		uid = l_uid;
		seq_num = l_uid[0];
		build_data();
	}

	public Bus5277Packet(EFunc l_ef, int l_dst_addr, Body l_body)
			throws Exception {
		ef = l_ef;
		if (l_dst_addr < 0 || l_dst_addr > 127)
			throw new Exception("Incorrect addr");
		addr = (byte) l_dst_addr;
		seq_num = l_dst_addr;
		body = l_body;
		build_data();
	}

	public Bus5277Packet(EFunc l_ef, byte[] l_uid, Body l_body)
			throws Exception {
		ef = l_ef;
		if (null == l_uid || 8 != l_uid.length)
			throw new Exception("Incorrect UID");
		addr = null;
		uid = l_uid;
		seq_num = l_uid[0];
		body = l_body;
		build_data();
	}

	/**
	 * A null addr selects the UID layout. Bus address 5 with a 2-byte body gives length 6 and
	 * bytes [5, 6, id, b0, b1, crc]. A UID frame without body gives length 12 with address 127 and
	 * code id + 64.
	 */
	void build_data() {
		int offset = 0;

		if (null != addr) {
			// addressed by bus address

			length = 3 + (null == body ? 0 : body.get_length()) + 1;
			raw_data = new byte[length];

			raw_data[offset++] = addr;
			raw_data[offset++] = length.byteValue();
			// The response id is written only when no function is set.
			raw_data[offset++] = null != ef ? (byte) ef.get_id() : (byte) er
					.get_id();

			// The body writes its own bytes into raw_data starting at offset 3 (or 11 for UID
			// frames).
			if (null != body)
				body.build_data(offset, raw_data);
		} else {
			// addressed by 8-byte UID

			length = 11 + (null == body ? 0 : body.get_length()) + 1;
			raw_data = new byte[length];

			raw_data[offset++] = 127;
			raw_data[offset++] = length.byteValue();
			raw_data[offset++] = null != ef ? (byte) (ef.get_id() + 64)
					: (byte) (er.get_id() + 64);

			System.arraycopy(uid, 0, raw_data, offset, 8);
			offset += 8;

			if (null != body)
				body.build_data(offset, raw_data);
		}

		// The CRC is computed last, after every other byte is in place.
		byte crc8 = Utils.CRC8_1w(raw_data, 0, length - 1);
		raw_data[length - 1] = crc8;
	}

	public EFunc get_function() {
		return ef;
	}

	public EResp get_resp() {
		return er;
	}

	public boolean have_history() {
		return history;
	}

	public int get_dst_addr() {
		// Returns -1 for UID-addressed packets, since their addr is null.
		return null == addr ? -1 : (int)addr;
	}

	public Body get_body() {
		return body;
	}

	public byte[] get_uid() {
		return uid;
	}

	public String toString() {
		// Shows the UID as hex when there is no address.
		return "B5P["
				+ (null == addr ? Utils.printHexBinary(uid) : addr)
				+ " "
				+ (null != ef ? ef.toString() : er.toString())
				+ (null == body ? "" : " " + body) + "]";
	}
};
