/*
 * Serves both sides of a data read. One constructor builds a request of offset and length bytes.
 * The other parses a reply holding a five-byte counter and then the returned bytes. Only the
 * request fields are serialised. A parsed reply leaves them at zero and fills only uptime and
 * data, and toString picks its format by whether uptime is zero.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

import java.nio.ByteBuffer;

public class BodyData extends Body {
    
    private int data_offset, data_length;
    private long uptime;
    private byte[] data;
    
    public BodyData(int l_data_offset, int l_data_length) throws Exception {
        // The requested length must be 1 to 31.
        if (0 >= l_data_length || 32 <= l_data_length) throw new Exception("Incorrect data size");
        data_offset = l_data_offset;    
        data_length = l_data_length;
    }
    
    public BodyData(byte[] l_data, int l_offset) throws Exception {
        // Three leading zero bytes widen the five-byte big-endian counter to a long, and the value
        // is then doubled, so 00 00 00 01 00 gives 256 * 2 = 512.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put(l_data, l_offset + 0, 5);
        bb.flip();
        uptime = bb.getLong() * 2;
        // Every byte after the five counter bytes, up to the end of l_data, is payload; with none,
        // data stays null.
        int data_length = l_data.length - (l_offset + 5);
        if (0 != data_length) {
            data = new byte[data_length];
            System.arraycopy(l_data, l_offset + 5, data, 0, data_length);
        }
    }
    
    public long get_uptime() { return uptime; }
    public byte[] get_data() { return data; }

    @Override
    public byte get_length() {
        // The length covers only the two bytes of the request form.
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
        // A reply whose counter parsed as zero prints in the request format.
        return 0 == uptime ? Utils.Byte2Hex(data_offset) + "," + Utils.Byte2Hex(data_length) : 
                Utils.Long2Hex(uptime) + ":" + (null != data ? Utils.Bytes2Hex(data) : "null");
    }
    
}
