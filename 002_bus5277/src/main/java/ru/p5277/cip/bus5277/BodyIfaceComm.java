/*
 * Describes one exchange over an opened interface: the number of bytes to send, the number to
 * receive, a timeout and, optionally, the bytes to transmit. These are laid out as a four-byte
 * header followed by the data.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;

public class BodyIfaceComm extends Body {
    
    private int tx_len, rx_len, timeout;
    private byte[] data;
    
    public BodyIfaceComm(int l_tx_len, int l_rx_len, int l_timeout) {
        tx_len = l_tx_len;
        rx_len = l_rx_len;
        timeout = l_timeout;
    }
    
    public BodyIfaceComm(int l_tx_len, int l_rx_len, int l_timeout, byte[] l_data) {
        tx_len = l_tx_len;
        rx_len = l_rx_len;
        timeout = l_timeout;
        data = l_data;
    }

    @Override
    public byte get_length() {
        return (byte) (4 + (null == data ? 0 : data.length));
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        // Each length is cast to one byte, which keeps its low 8 bits.
        l_data[l_offset + 0] = (byte)tx_len;
        l_data[l_offset + 1] = (byte)rx_len;
        // The timeout is halved and sent big-endian in two bytes: 1000 becomes 500 = 0x01F4, sent
        // as 0x01, 0xF4, and an odd timeout loses its lowest bit.
        l_data[l_offset + 2] = (byte)(timeout / 2 / 256);
        l_data[l_offset + 3] = (byte)(timeout / 2 & 0x00FF);
        // Data follows the header at byte 4 when present; the first constructor leaves it null,
        // which gives a header-only body.
        if (null != data) System.arraycopy(data, 0, l_data, l_offset + 4, data.length);
    }
    
    public int get_tx_len() { return tx_len; }
    
    public int get_rx_len() { return rx_len; }
    
    public int get_timeout() { return timeout; }
    
    @Override
    public String toString() {
        return "Tx:" + Integer.toString(tx_len) + 
                ", rx:" + Integer.toString(rx_len) + 
                ", timeout:" + Integer.toString(timeout) + 
                (null != data ? "[" + Utils.Bytes2Hex(data, 0, data.length) + "]" : "");
    }
    
}
