/*
 * Drives a bit-by-bit search for device UIDs on the bus. For each candidate, build_data sends the
 * candidate UID and the count of fixed leading bits, and the caller passes to next whether any
 * device answered. next records the candidates that answered. Once the queue empties, next splits
 * each of them in two with one more fixed bit. The search starts from 0 and Long.MIN_VALUE, the
 * two values of the top bit, and next returns false when a round gets no answer or prefix reaches
 * 64.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;

public class BodyBusScan extends Body {

    /**
     * Candidates that answered in the current round; after the final round it holds the scan
     * result.
     */
    private LinkedList <Long> uids_result;
    /**
     * Candidates still to be sent in the current round.
     */
    private LinkedBlockingDeque <Long> uids;
    /**
     * Number of fixed leading bits beyond the top bit; toString shows prefix + 1.
     */
    private byte prefix;
    private long cur_uid;
    private boolean ack;
    
    public BodyBusScan() {
        super();
        uids_result = new LinkedList<>();
        uids = new LinkedBlockingDeque<>();
        uids_result.clear();
        uids.clear();
        uids.add(Long.valueOf(0));
        uids.add(Long.valueOf(Long.MIN_VALUE));
        // The first candidate is 0, and MIN_VALUE waits in the queue.
        cur_uid = uids.poll();
        prefix = 0;
    }
    
    @Override
    public byte get_length() {
        return (byte) 9;
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        // ByteBuffer is big-endian by default, so bytes 0-7 carry the UID high byte first, and
        // byte 8 carries the prefix, which gives the length of 9.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(cur_uid);
        System.arraycopy(bb.array(), 0, l_data, l_offset + 0, 8);
        l_data[l_offset + 8] = prefix;
    }
    
    //переход к следующему UID; ответившие UID расщепляются на две ветви с удлинённым префиксом
    public boolean next(boolean l_ack) { 
        boolean result = true;
        ack = l_ack;
        if (ack) uids_result.add(Long.valueOf(cur_uid));
        // A round ends only once every queued candidate has been sent and answered.
        if (uids.isEmpty()) {
            if (!uids_result.isEmpty()) {
                for (Long uid : uids_result) {
                    uids.add(uid);
                    // The second branch sets the bit just below the fixed ones: with prefix 0 and
                    // answering uid 0x8000000000000000 the queue gets that value and
                    // 0xC000000000000000.
                    uids.add(Long.valueOf(uid + (1L << (64 - (prefix + 2)))));
                }
                prefix++;
                // At 64 the scan stops, and uids_result is left uncleared so get_result returns
                // the last answering candidates.
                result = 64 != prefix;
                if (result) uids_result.clear();
            } else result = false;
        }
        // When the scan stops, cur_uid keeps its last value; a round with no answers leaves the
        // result list empty.
        if (result) cur_uid = uids.poll();
        return result; 
    }
    
    public LinkedList <Long> get_result () { return uids_result; }
    public int get_prefix() { return prefix; }
    
    @Override
    public String toString() { return "[0x" + Utils.Long2Hex(cur_uid) + ":" + Integer.toString(prefix + 1) + "]"; }
    
}
