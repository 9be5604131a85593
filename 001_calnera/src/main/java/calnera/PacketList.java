/*
 * Packet that holds other packets in a linked list and is stamped with wall-clock time at
 * creation; its length is the number of packets held.
 */
package calnera;

import java.util.LinkedList;

// Список пакетов
public class PacketList extends Packet {
    private LinkedList<Packet> packets = new LinkedList<>();

    public PacketList() {
        timestamp = System.currentTimeMillis();
    }

    @Override
    public int get_length() {
        return packets.size();
    }

    public LinkedList<Packet> get_packets() {
        return packets;
    }
}
