/*
 * Holds one packet of bytes from a bridge device together with its SN, and turns it into an
 * SN/DATA tree for the DATAPACKETS array. The byte array is stored by reference, as passed to the
 * constructor.
 */
package ru.p5277.controller.base.data;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// Bytes a bridge device passes to the server (an element of DATAPACKETS)
public class Datapacket
{
    private final long sn;
    private final byte[] data;

    public Datapacket(long l_sn, byte[] l_data)
    {
        sn = l_sn;
        data = l_data;
    }

    public byte[] get_data()
    {
        return data;
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.SN, sn));
        result.add(new wBytes(wDict.DATA, data));
        return result;
    }
}
