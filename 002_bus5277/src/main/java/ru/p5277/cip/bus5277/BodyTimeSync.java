/*
 * Fills a four-byte body with the current Unix time in seconds, most significant byte first.
 */
package ru.p5277.cip.bus5277;

public class BodyTimeSync extends Body {

	@Override
	public byte get_length() {
		return 4;
	}

	@Override
	void build_data(int l_offset, byte[] l_data) {
		int offset = l_offset;
		long timestamp = System.currentTimeMillis() / 1000;

		// Keeps only the low 32 bits, so l_data needs four free bytes starting at l_offset.
		l_data[offset++] = (byte) ((timestamp >> 24) & 0xff);
		l_data[offset++] = (byte) ((timestamp >> 16) & 0xff);
		l_data[offset++] = (byte) ((timestamp >> 8) & 0xff);
		l_data[offset++] = (byte) ((timestamp >> 0) & 0xff);
	}
}
