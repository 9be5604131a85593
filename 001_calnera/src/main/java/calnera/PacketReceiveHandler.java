/*
 * Callback through which a received packet is handed over for parsing.
 */
package calnera;

public interface PacketReceiveHandler {
    void parse(Packet l_packet);
}
