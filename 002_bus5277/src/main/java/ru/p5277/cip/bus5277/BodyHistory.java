/*
 * Parses one history record from a device reply: two five-byte time counters, a flags-and-type
 * octet and an optional raw payload. It only decodes: build_data writes nothing, while get_length
 * reports the fixed record size.
 */
package ru.p5277.cip.bus5277;

import java.nio.ByteBuffer;

import ru.p5277.cip.bus5277.enums.EHistoryType;

public class BodyHistory extends Body {
    
    public static final int LENGTH = 14;
    
    private long uptime, eventTime, timeDelta;
    private EHistoryType eht;
    private BodyRaw bodyRaw;
    private boolean overflow;
    
    public BodyHistory(byte[] l_data, int l_offset) throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put(l_data, l_offset + 0, 5);
        bb.flip();
        // Bytes 0-4 hold the uptime counter, widened to a long and doubled the same way as the
        // other five-byte counters here.
        uptime = bb.getLong() * 2;
        bb = ByteBuffer.allocate(8);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put(l_data, l_offset + 5, 5);
        bb.flip();
        // Bytes 5-9 hold the event counter, decoded the same way.
        eventTime = bb.getLong() * 2;
        // This is the age of the event on the device clock; toString subtracts it from the local
        // System.currentTimeMillis() to place the event in time.
        timeDelta = uptime - eventTime;
        int octet = l_data[l_offset + 10] & 0xFF;
        // Octet layout: bit 7 is the overflow flag, bits 4-6 the payload length and bits 0-3 the
        // event type, so 0xA3 gives overflow, length 2 and type 3.
        overflow = 0 != (octet & 0x80);
        eht = EHistoryType.fromInt(octet & 0x0F);
        // EVENT_BD records carry 8 more payload bytes than the octet field states.
        int data_length = ((octet & 0x70) >> 4) + (EHistoryType.EVENT_BD == eht ? 8 : 0);
        // The payload starts at byte 11; a zero length leaves bodyRaw null.
        if (0 != data_length) bodyRaw = new BodyRaw(l_data, l_offset + 11, data_length);
    }

    @Override
    public byte get_length() { return LENGTH; }

    @Override
    void build_data(int l_offset, byte[] l_data) {}
    
    public long getEventTime() { return eventTime; }
    public long getUptime() { return uptime; }
    public EHistoryType getType() { return eht; }
    public boolean isOverflow() { return overflow; }
    public BodyRaw getBodyRaw() { return bodyRaw;    }
    
    @Override
    public String toString() {
        return Long.toString(System.currentTimeMillis() - timeDelta) + ", " + eht + 
                (null == bodyRaw ? "" : bodyRaw.toString());
    }
}
