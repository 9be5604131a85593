/*
 * Wraps a byte array as a packet that carries a processing result, a timestamp, an offset, a
 * sequence number and an optional explicit length. Most constructors stamp the current time, while
 * the copy constructor and set(Packet) take every field from the source and share its array rather
 * than copying it. get_length falls back to the array size when no length was given, and toString
 * prints a hex dump of the bytes from the offset onward.
 */
package calnera;

import calnera.enums.EProcResult;

/**
 * Базовый пакет данных (байтовый массив) с результатом обработки и временем приёма/генерации
 */
public class Packet {
    protected EProcResult result = null; // результат обработки пакета (положительный или отрицательный)
    protected byte[] raw_data; // изначально принятые данные
    protected long timestamp; // время приёма/генерации пакета данных
    /**
     * Null means no explicit length; get_length then uses the array size.
     */
    protected Integer length = null; // ожидаемый размер данных
    protected int offset = 0;
    protected Object seq_num;

    /**
     * Leaves timestamp at 0 and the data null, so get_length returns 0.
     */
    public Packet() {
    }

    public Packet(EProcResult l_result) {
        result = l_result;
    }

    public Packet(int l_length) {
        timestamp = System.currentTimeMillis();

        // Allocates a zero-filled buffer of the requested size.
        raw_data = new byte[l_length];
        length = l_length;
    }

    public Packet(byte[] l_data, int l_length) {
        timestamp = System.currentTimeMillis();

        raw_data = l_data;
        length = l_length;
    }

    public Packet(EProcResult l_result, byte[] l_data, int l_length) {
        timestamp = System.currentTimeMillis();

        result = l_result;

        raw_data = l_data;
        length = l_length;
    }

    public Packet(byte[] l_data, int l_offset, int l_length) {
        timestamp = System.currentTimeMillis();

        raw_data = l_data;
        offset = l_offset;
        length = l_length;
    }

    public Packet(byte[] l_data) {
        timestamp = System.currentTimeMillis();

        raw_data = l_data;
        // Throws NullPointerException for a null array, since its length is read here.
        length = l_data.length;
    }

    public Packet(Packet l_bp) {
        timestamp = l_bp.get_timestamp();

        raw_data = l_bp.get_data();
        length = l_bp.get_length();
        offset = l_bp.get_offset();
        result = l_bp.get_result();
        seq_num = l_bp.get_seq_num();
    }

    /**
     * Replaces only the data, length and timestamp; the offset, result and sequence number keep
     * their previous values.
     */
    public void set(byte[] l_data, int l_length) {
        timestamp = System.currentTimeMillis();

        raw_data = l_data;
        length = l_length;
    }

    public void set(Packet l_bp) {
        timestamp = l_bp.get_timestamp();

        raw_data = l_bp.get_data();
        length = l_bp.get_length();
        offset = l_bp.get_offset();
        result = l_bp.get_result();
        seq_num = l_bp.get_seq_num();
    }

    public long get_timestamp() {
        return timestamp;
    }

    public void set_timestamp(long l_timestamp) {
        timestamp = l_timestamp;
    }

    public byte[] get_data() {
        return raw_data;
    }

    public int get_length() {
        // E.g. length null with a 4-byte array gives 4; null length and null array give 0.
        return null != length ? length : null != raw_data ? raw_data.length : 0;
    }

    public void set_length(int l_length) {
        length = l_length;
    }

    public int get_offset() {
        return offset;
    }

    public void set_seq_num(Object l_seq_num) {
        seq_num = l_seq_num;
    }

    public Object get_seq_num() {
        return seq_num;
    }

    public void set_result(EProcResult l_result) {
        result = l_result;
    }

    public EProcResult get_result() {
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (null != result)
            sb.append(result.toString()).append(" ");

        sb.append("[");
        sb.append(get_length());
        sb.append("b]");

        if (null != raw_data && 0 < get_length()) {
            sb.append(" 0x");
            // Stops at the end of the array, so with 3 bytes, offset 1 and length 5 only the bytes
            // at positions 1 and 2 are printed; & 0xFF turns each signed byte into 0–255.
            for (int pos = offset; pos < Math.min(offset + get_length(), raw_data.length); pos++)
                sb.append(Utils.Byte2Hex(raw_data[pos] & 0xFF));
        }

        return sb.toString();
    }
}
