package calnera;

// ответ шины (интерфейс ввода-вывода): принятые данные, их ожидаемый размер и время приёма
public class BusResult {
    public static final int SIZE_EMPTY = 0;
    public static final int SIZE_UNKNOWN = SIZE_EMPTY;

    private byte data[] = null; // принятые данные
    private int expected_size = 0; // ожидаемый размер данных
    private long timestamp = System.currentTimeMillis(); // время приёма

    public BusResult(int l_expected_size) {
        expected_size = l_expected_size;
    }

    public long get_timestamp() {
        return timestamp;
    }

    public void set_timestamp(long l_timestamp) {
        timestamp = l_timestamp;
    }

    public byte[] get_data() {
        return data;
    }

    public void set_data(byte[] l_data) {
        data = l_data;
    }

    public int get_expected_size() {
        return expected_size;
    }
}
