/*
 * Decodes a device information reply in one of two layouts, chosen by the leading magic word:
 * normal firmware or bootloader mode. Both layouts share the type id, an 8-byte serial, board and
 * firmware versions and the bus address. The remaining bytes differ, and get_length reports 21 or
 * 19 to match. The body only decodes: build_data writes nothing.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

import java.nio.ByteBuffer;

public class BodyInfo extends Body {
    
    /**
     * Magic words and record lengths for the normal and the bootloader layouts.
     */
    public static final int MAGIC = 0x5277;
    public static final int LENGTH = 21;
    public static final int MAGIC_BLDR = 0x7752;
    public static final int LENGTH_BLDR = 19;
    private int dev_type_id;
    private long serial;
    private int pcb_version, fw_version, bldr_version, bus_addr;
    private long uptime;
    private boolean bldr_mode;
    private int bldr_err_cntr, bldr_blocks_qnt, bldr_flash_pagesize;

    public BodyInfo(byte[] l_data, int l_offset) throws Exception {
        bldr_mode = false;
        // The magic word is read big-endian from bytes 0-1: 0x7752 selects bootloader mode, 0x5277
        // the normal layout, and any other value throws.
        int _magic = (l_data[l_offset + 0] & 0xFF) * 256 + (l_data[l_offset + 1] & 0xFF);
        if (MAGIC_BLDR == _magic) bldr_mode = true;
        else if (MAGIC != _magic) throw new Exception("Wrong MAGIC");
        // Bytes 2-3 hold the device type id, big-endian.
        dev_type_id = (l_data[l_offset + 2] & 0xFF) * 256 + (l_data[l_offset + 3] & 0xFF);
        ByteBuffer bb = ByteBuffer.allocate(8);
        // Bytes 4-11 hold the serial number as a big-endian long.
        bb.put(l_data, l_offset + 4, 8);
        bb.flip();
        serial = bb.getLong();
        // Bytes 12-14 are the same in both layouts.
        pcb_version = l_data[l_offset + 12] & 0xFF;
        fw_version  = l_data[l_offset + 13] & 0xFF;
        bus_addr    = l_data[l_offset + 14] & 0xFF;
        if (bldr_mode) {
            // Bootloader layout: bytes 15-18 hold the error counter, loader version, block count
            // and page size, and uptime stays 0.
            bldr_err_cntr = l_data[l_offset + 15] & 0xFF;
            bldr_version  = l_data[l_offset + 16] & 0xFF;
            bldr_blocks_qnt = l_data[l_offset + 17] & 0xFF;
            // Byte 18 counts the page size in units of 8, so 0x10 gives 128.
            bldr_flash_pagesize = (l_data[l_offset + 18] & 0xFF) * 8;
        } else {
            // Normal layout: byte 15 is the loader version and bytes 16-20 a five-byte counter,
            // doubled to give uptime; the bootloader-only fields stay 0.
            bldr_version  = l_data[l_offset + 15] & 0xFF;
            bb = ByteBuffer.allocate(8);
            bb.put((byte)0);
            bb.put((byte)0);
            bb.put((byte)0);
            bb.put(l_data, l_offset + 16, 5);
            bb.flip();
            uptime = bb.getLong() * 2;
        }
    }

    @Override
    public byte get_length() {
        // Reports the size of whichever layout the constructor parsed.
        return (byte) (bldr_mode ? LENGTH_BLDR : LENGTH);
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {}
    
    public int  get_bus_addr()          { return bus_addr; }
    public long get_serial()            { return serial; }
    public int  get_dev_type_id()       { return dev_type_id; }
    public int  get_pcb_version()       { return pcb_version; }
    public int  get_fw_version()        { return fw_version; }
    public int  get_bldr_version()      { return bldr_version; }
    public long get_uptime()            { return uptime; }
    public int  get_bldr_err_cntr()     { return bldr_err_cntr; }
    public int  get_bldr_blocks_qnt()   { return bldr_blocks_qnt; }
    public int  get_bldr_flash_pagesize() { return bldr_flash_pagesize; }
    public boolean is_bldr_mode()       { return bldr_mode; }
    
    @Override
    public String toString() {
        // The type is printed as 0x10000 + dev_type_id in decimal, so id 1 shows as 65537.
        String result 
                = "addr:" + Integer.toString(bus_addr) 
                + ", type:" + Integer.toString(0x10000 + dev_type_id)
                + ", ser:" + Utils.Long2Hex(serial)
                + ", pcb_v:" + Integer.toString(pcb_version)
                + ", fw_v:" + Integer.toString(fw_version);
        // In bootloader mode the loader details replace uptime in the text.
        if (is_bldr_mode()) result += " [BLDR MODE err:" + Integer.toString(bldr_err_cntr) + 
                ", blocks:" + Integer.toString(bldr_blocks_qnt) + 
                ", pagesize:" + Integer.toString(bldr_flash_pagesize) + "]";
        else result += ", uptime:" + Long.toString(uptime);
        return result;
    }

}
