/*
 * Carries a single bus address as a one-byte body.
 */
package ru.p5277.cip.bus5277;

public class BodyAddr extends Body {
    
    protected int addr;
    
    public BodyAddr(int l_addr) { addr = l_addr; }

    @Override
    public byte get_length() {
        return 1;
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        // Only the low 8 bits of addr are sent, so 0x1A5 goes out as 0xA5.
        l_data[l_offset + 0] = (byte)addr;
    }
    
    public int get_addr() { return addr; }
    
}
