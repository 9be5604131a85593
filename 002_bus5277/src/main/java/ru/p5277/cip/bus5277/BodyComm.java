/*
 * Wraps another Bus5277Packet so that its full data bytes travel as the body of this one; both the
 * length and the content come from packet.get_data().
 */
package ru.p5277.cip.bus5277;

public class BodyComm extends Body {
    
    Bus5277Packet packet;
    
    public BodyComm(Bus5277Packet l_packet) {
        super();
        packet = l_packet;
    }
    
    @Override
    public byte get_length() {
        // The byte cast keeps only the low 8 bits of the wrapped packet's length.
        return (byte) packet.get_data().length;
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        System.arraycopy(packet.get_data(), 0, l_data, l_offset, packet.get_data().length);
    }
    
    @Override
    public String toString() {
        return packet.toString();
    }
}
