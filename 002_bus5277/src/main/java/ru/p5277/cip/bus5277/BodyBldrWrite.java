/*
 * Packet body carrying one 16-byte block to be written to flash, prefixed by a flash block number
 * and a buffer block number. The constructor copies the caller's bytes into a fixed 16-byte array,
 * and build_data emits the two numbers followed by that array.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

import java.security.SecureRandom;

public class BodyBldrWrite extends Body {
    
    private byte[] data;
    private int flash_block_num, buffer_block_num;
    
    public BodyBldrWrite(byte[] l_data, int l_offset, int l_length, 
            int l_flash_block_num, int l_buffer_block_num) throws Exception {
        flash_block_num = l_flash_block_num;
        buffer_block_num = l_buffer_block_num;
        data = new byte[16];
        // With fewer than 16 input bytes the rest of the block stays random; e.g. 10 bytes fill
        // positions 0..9 and positions 10..15 keep random values.
        if (l_length < 16) new SecureRandom().nextBytes(data);
        System.arraycopy(l_data, l_offset, data, 0, l_length);
    }

    @Override
    public byte get_length() {
        // Always 18: two block numbers plus the 16-byte block.
        return (byte) (2 + data.length);
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        int offset = 0;
        l_data[l_offset + offset++] = (byte)flash_block_num;
        l_data[l_offset + offset++] = (byte)buffer_block_num;
        System.arraycopy(data, 0, l_data, l_offset + offset, data.length);
    }
    
    public byte[] get_data() { return data; }
    
    @Override
    public String toString() {
        return "0x" + Utils.Byte2Hex(flash_block_num) + ":0x" + Utils.Byte2Hex(buffer_block_num) + "[" + Utils.Bytes2Hex(data) + "]";
    }
    
}
