/*
 * Builds a buffer-write body: a one-byte target offset followed by a private copy of 1 to 31 data
 * bytes taken from the caller's array.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

public class BodyBufferWriteData extends Body {
    
    private byte[] data;
    private int offset;
    
    public BodyBufferWriteData(byte[] l_data, int l_offset, int l_data_offset, int l_data_length) throws Exception {
        // Accepting 1 to 31 bytes keeps the body length between 2 and 32.
        if (0 >= l_data_length || 32 <= l_data_length) throw new Exception("Incorrect data size");
        data = new byte[l_data_length];
        // l_offset is the position in the source array; l_data_offset is the destination offset
        // sent in the body, not a position in l_data.
        System.arraycopy(l_data, l_offset, data, 0, l_data_length);
        offset = l_data_offset;
    }

    @Override
    public byte get_length() {
        return (byte) (1 + data.length);
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        int offset = 0;
        // The target offset goes first, cut to one byte, and the data follows straight after it.
        l_data[l_offset + offset++] = (byte)this.offset;
        System.arraycopy(data, 0, l_data, l_offset + offset, data.length);
    }
    
    public byte[] get_data() { return data; }
    
    @Override
    public String toString() {
        return Utils.Byte2Hex(offset) + "[" + Utils.Bytes2Hex(data) + "]";
    }
    
}
