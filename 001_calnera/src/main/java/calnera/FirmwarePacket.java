/*
 * Pairs a firmware data chunk with its CRC bytes, storing and returning both arrays without
 * copying.
 */
package calnera;

public class FirmwarePacket {
    private byte[] data;
    private byte[] crc;

    public FirmwarePacket(byte[] l_data, byte[] l_crc) {
        data = l_data;
        crc = l_crc;
    }

    public byte[] get_data() {
        return data;
    }

    public byte[] get_crc() {
        return crc;
    }
}
