package ru.p5277.cip.bus5277;

import calnera.Utils;

//класс для представления тела пакета с типом PT_BLDR_DONE
public class BodyBldrDone extends Body {
    
    //CRC8 для результата записи во флэш
    private int crc;
    
    public BodyBldrDone(int l_crc) {
        crc = l_crc;
    }

    @Override
    public byte get_length() {
       return 1;
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        l_data[l_offset] = (byte)crc;
    }
    
    @Override
    public String toString() {
        return "CRC8:0x" + Utils.Byte2Hex(crc);
    }
    
}
