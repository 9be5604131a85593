/*
 * Holds a packet body as a raw byte array and lets callers read or write it field by field through
 * one shared cursor. Every get_ and put_ method starts at the cursor and advances it by the bytes
 * it used, so fields must be accessed in the order they are laid out. reset() rewinds to zero for
 * a fresh pass. build_data copies the whole array into the outgoing packet at the given offset.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class BodyRaw extends Body {
    
    protected byte[] data;
    private int position;
    
    protected BodyRaw() {
        position = 0;
    }
    
    public BodyRaw(byte[] l_data, int l_offset, int l_length) {
        this();
        data = new byte[l_length];
        System.arraycopy(l_data, l_offset, data, 0, l_length);
    }
    
    @Override
    public byte get_length() {
        return (byte)(data.length);
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        System.arraycopy(data, 0, l_data, l_offset, data.length);
    }
    
    public byte[] get_data() { return data; }

    public void reset() {
        position = 0;
    }

    public int get_byte() {
        // Masked so the byte reads as 0..255 rather than signed.
        return data[position++] & 0xFF;
    }

    public void put_byte(int l_value) {
        data[position++] = (byte)l_value;
    }

    public void put_byte(String l_value) {
        data[position++] = (byte)Integer.parseInt(l_value);
    }

    public void put_byte(boolean... l_bits) {
        // The first bit becomes the highest, so (true, false, true) gives 0b101 = 5.
        int pos = l_bits.length - 1;
        int value = 0;
        for (boolean bit: l_bits) {
            if (bit) value += 1 << pos;
            pos--;
        }
        put_byte(value);
    }

    public int get_perc() {
        int tmp = get_byte();
        // Values above 100 are clamped to 100.
        return (tmp < 100 ? tmp : 100);
    }

    public long get_uptime() {
        // Five big-endian bytes are left-padded with three zero bytes to form a long, and the
        // result is doubled.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put(data, position, 5);
        bb.flip();
        position += 5;
        return bb.getLong() * 2;
    }

    public long get_int() {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(data, position, 4);
        bb.flip();
        position += 4;
        // The four bytes are read as a signed int and only then widened to long.
        return bb.getInt();
    }

    public long get_long() {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put(data, position, 8);
        bb.flip();
        position += 8;
        return bb.getLong();
    }

    public int get_word() {
        // Big-endian: 0x01,0x02 gives 258.
        return (data[position++] & 0xFF) * 256 + (data[position++] & 0xFF);
    }

    public Float get_sdnf() {
        // Two-byte decimal: the high byte is the integer part, and the low byte holds hundredths
        // in bits 0-6 and the sign in bit 7. A low byte of 0xFF means no value. E.g. 0x01,0x99
        // gives -(1 + 25/100) = -1.25.
        int octet_h = data[position++] & 0xFF;
        int octet_l = data[position++] & 0xFF;
        if (0xFF == octet_l) return null;
        return (octet_h + (octet_l & 0x7F) / 100.0F) * (0 == (octet_l & 0x80) ? 1 : -1);
    }

    public void put_sdnf(Float l_value) {
        if (null == l_value) {
            data[position++] = 0x00;
            data[position++] = (byte)0xFF;
        } else {
            // The magnitude is rounded half-up to hundredths: -1.25 gives 125, written as 1 and
            // then 25|0x80.
            int value = new BigDecimal(Math.abs(l_value) * 100).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            data[position++] = (byte)(value / 100);
            data[position++] = (byte)(value % 100 | (l_value >= 0 ? 0x00 : 0x80));
        }
    }

    public void put_sdnf(String l_value) {
        put_sdnf(Float.valueOf(l_value));
    }

    public byte[] get_part(int l_length) {
        byte[] result = new byte[l_length];
        System.arraycopy(data, position, result, 0, l_length);
        position += l_length;
        return result;
    }
    
    public boolean is_empty() {
        // A null array counts as empty.
        return position >= (null == data ? 0 : data.length);
    }

    @Override
    public String toString() { return "[" + Utils.Bytes2Hex(data) + "]"; }
    
}
