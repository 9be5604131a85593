/*
 * Asks for an interface to be opened, using a two-byte body of the interface type id and the
 * interface number.
 */
package ru.p5277.cip.bus5277;

import calnera.enums.EInterfaceType;

public class BodyIfaceOpen extends Body {
    
    protected EInterfaceType type;
    protected byte num;
    
    public BodyIfaceOpen(EInterfaceType l_type, byte l_num) {
        type = l_type;
        num = l_num;
    }

    @Override
    public byte get_length() {
        return 2;
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        l_data[l_offset + 0] = (byte)type.get_id();
        // num is sent unchanged; toString prints it as a signed int, so 0x80 shows as -128.
        l_data[l_offset + 1] = num;
    }
    
    public EInterfaceType get_type() { return type; }
    
    public byte get_num() { return num; }
    
    @Override
    public String toString() { return type.toString() + "[" + Integer.toString(num) + "]"; }
    
}
