package calnera;

import calnera.instances.Instance;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    private static final String B8 = "0000000000000000";
    private static final String B4 = "00000000";
    private static final String B2 = "0000";
    private static final String B1 = "00";
    private static final long YEAR = 29030400000L;
    private static final long MONTH = YEAR / 12L;
    private static final long WEEK = MONTH / 4L;
    private static final long DAY = 24L * 3600L * 1000L;
    private static final long HOUR = DAY / 24L;
    private static final long MINUTE = HOUR / 60L;
    private static final long SECOND = MINUTE / 60L;

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static int[] toInt = new int[128];

    static {
        for(int i = 0; i < ALPHABET.length; i++){
            toInt[ALPHABET[i]] = i;
        }
    }

    /**
     * Перевести 64-битное целое в массив байт
     * @param l_val - значение
     * @return массив байт длиной 8
     */
    public static byte[] Long2Bytes(long l_val) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(l_val);
        return bb.array();
    }

    /**
     * Перевести массив байт в 64-битное целое
     * @param l_data - массив данных
     * @return 64-битное целое
     */
    public static long Bytes2long(byte[] l_data){
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put(l_data);
        bb.flip();
        return bb.getLong();
    }

    /**
     * Перевести 64-битное целое в 16-тиричную строку
     * @param l_val - значение
     * @return строка длиной 16
     */
    public static String Long2Hex(long l_val) {
        String result = Long.toHexString(l_val);
        return B8.substring(0, B8.length() - result.length()) + result;
    }

    /**
     * Перевести 32-битное целое в 16-тиричную строку
     * @param l_val - значение
     * @return строка длиной 8
     */
    public static String Int2Hex(int l_val) {
        String result = Integer.toHexString(l_val);
        return B4.substring(0, B4.length() - result.length()) + result;
    }

    /**
     * Перевести 16-битное целое в 16-тиричную строку
     * @param l_val - значение
     * @return строка длиной 4
     */
    public static String Short2Hex(int l_val) {
        String result = Integer.toHexString(l_val & 0xffff);
        return B2.substring(0, B2.length() - result.length()) + result;
    }

    /**
     * Перевод байта в 16-тиричную строку
     * @param l_val - значение
     * @return строка длиной 2
     */
    public static String Byte2Hex(int l_val) {
        String result = Integer.toHexString(l_val & 0xff);
        return B1.substring(0, B1.length() - result.length()) + result;
    }

    /**
     * Принять 16-тиричную строку и перевести ее в массив байт
     * @param l_hex_string - 16-тиричная строка нечетной/четной длины
     * @return массив байт
     */
    public static byte[] parseHexBinary(String l_hex_string) {
        if( null == l_hex_string || l_hex_string.isEmpty()){
            return new byte[0];
        }
        byte[] result = new byte[l_hex_string.length() / 2];
        String substr;
        for(int pos = 0; pos < result.length; pos++){
            substr = l_hex_string.substring(pos * 2, pos * 2 + 2).toLowerCase();
            result[pos] = (byte)Integer.parseInt(substr, 16);
        }
        return result;
    }

    /**
     * Принять массив байт и перевести его в 16-тиричную строку
     * @param l_bytes - массив байт
     * @return 16-тиричная строка четной длины
     */
    public static String printHexBinary(byte[] l_bytes){
        return printHexBinary(l_bytes, 0, l_bytes.length);
    }
    public static String printHexBinary(byte[] l_bytes, int l_offset, int l_len){
        if( null == l_bytes){
            return "";
        }
        StringBuilder result = new StringBuilder();
        String num;
        for(int pos = 0; pos < l_len && pos + l_offset < l_bytes.length; pos++){
            num = Integer.toHexString(l_bytes[pos + l_offset] & 0xff).toLowerCase();
            if(num.length() < 2){
                result.append("0");
            }
            result.append(num);
        }
        return result.toString();
    }

    /**
     * Принять строку Base64 и перевести ее в массив байт
     * @param l_base64_string - строка в кодировке Base64
     * @return массив байт
     */
    public static byte[] parseBase64Binary(String l_base64_string) {
        int delta = l_base64_string.endsWith("==") ? 2 : l_base64_string.endsWith("=") ? 1 : 0;
        byte[] result = new byte[l_base64_string.length() * 3 / 4 - delta];
        int mask = 0xFF;
        int index = 0;
        int c0, c1, c2, c3;

        for(int pos = 0; pos < l_base64_string.length(); pos += 4){
            c0 = toInt[l_base64_string.charAt(pos)];
            c1 = toInt[l_base64_string.charAt(pos + 1)];
            result[index++] = (byte)(((c0 << 2) | (c1 >> 4)) & mask);
            if(index >= result.length){
                return result;
            }
            c2 = toInt[l_base64_string.charAt(pos + 2)];
            result[index++] = (byte)(((c1 << 4) | (c2 >> 2)) & mask);
            if(index >= result.length){
                return result;
            }
            c3 = toInt[l_base64_string.charAt(pos + 3)];
            result[index++] = (byte)(((c2 << 6) | c3) & mask);
        }
        return result;
    }

    /**
     * Принять массив байт  и перевести его в строку Base64
     * @param l_bytes - массив байт
     * @return - строка в кодировке Base64
     */
    public static String printBase64Binary(byte[] l_bytes){
        int size = l_bytes.length;
        char[] buffer = new char[((size + 2) / 3) * 4];
        byte b0, b1, b2;
        int mask = 0x3F;
        int index = 0;
        int pos = 0;

        while(pos < size){
            b0 = l_bytes[pos++];
            b1 = pos < size ? l_bytes[pos++] : 0;
            b2 = pos < size ? l_bytes[pos++] : 0;
            buffer[index++] = ALPHABET[(b0 >> 2) & mask];
            buffer[index++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
            buffer[index++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
            buffer[index++] = ALPHABET[b2 & mask];
        }
        // Дополнение символами '=' (при остатке 1 - два символа, при остатке 2 - один)
        switch(size % 3){
            case 1:
                buffer[--index] = '=';
            case 2:
                buffer[--index] = '=';
        }
        return new String(buffer);
    }

    /**
     * Функция расчета CRC16
     * @param l_data - данные
     * @param l_pos - позиция в данных
     * @param l_length - длина участка массива данных, по которому расчитывается CRC16
     * @return - CRC16 на входном участке данных
     */
    public static byte[] CRC16(byte[] l_data, int l_pos, int l_length){
        byte[] result = new byte[2]; //результат, CRC
        int sum = 0xFFFF; //контрольная сумма

        for(int f = 0; f < l_length; f++){
            sum = sum / 0x100 * 0x100 + (sum % 0x100) ^ (l_data[l_pos + f] & 0xFF); //складываем по модулю 2, 16-ричные
            for(int g = 0; g < 8; g++){
                if((sum & 1) == 1){
                    sum >>>= 1;
                    sum ^= 0xA001;
                }
                else{
                    sum >>>= 1;
                }
            }
        }
        result[0] = (byte)(sum / 0x100);
        result[1] = (byte)(sum % 0x100);
        return result;
    }

    /**
     * Функция расчета CRC16_XMODEM
     * @param l_data - данные
     * @param l_pos - позиция в данных
     * @param l_length - длина участка массива данных, по которому расчитывается CRC16
     * @return - CRC16 на входном участке данных
     */
    public static byte[] CRC16_XMODEM(byte[] l_data, int l_pos, int l_length){
        byte[] result = new byte[2]; //результат, CRC
        int sum = 0;
        for(int f = 0; f < l_length; f++){
            sum ^= (0xFF & l_data[l_pos + f]) << 8;
            for(int i = 0; i < 8; i++){
                if(0 != (sum & 0x8000)){
                    sum <<= 1;
                    sum ^= 0x1021;
                }
                else{
                    sum <<= 1;
                }
            }
        }
        sum &= 0xffff;
        result[0] = (byte)(sum / 0x100);
        result[1] = (byte)(sum % 0x100);
        return result;
    }

    /**
     * Вычисление контрольной суммы CRC8 (1-Wire)
     * @param l_data - данные
     * @param l_pos - позиция в данных
     * @param l_length - длина участка массива данных, по которому расчитывается CRC8
     * @return - байт CRC8 сообщения
     */
    public static byte CRC8_1w(byte[] l_data, int l_pos, int l_length) {
        int sum = 0;
        int fb;
        int octet;
        for(int f = 0; f < l_length; f++) {
            octet = l_data[l_pos + f] & 0xff;
            for (int g = 0; g < 8; g++) {
                fb = (octet ^ sum) & 0x01;
                if (fb == 1) {
                    sum = sum ^ 0x18;
                    sum = (sum >>> 1) | 0x80;
                } else {
                    sum = sum >>> 1;
                }
                octet = octet >>> 1;
            }
        }
        return (byte)sum;
    }

    /**
     * Процедура считывания vendor_id:type_id по имени класса
     * @param l_inst - класс для проверки его кода.
     * @return число вида vendor_id * 0x10000 + type_id
     */
    public static long get_instance_type_id(Instance l_inst){
        String name = l_inst.getClass().getSimpleName();
        return  /*vendor */ ((Long.parseLong(name.substring(1, 4), 16)) * 0x100_00) +
                /* type */ (Long.parseLong(name.substring(4, 8), 16));
    }

    /**
     * Преобразование идентификатора (vendor, device) в строку ("xVVVVxTTTT")
     */
    public static String deviceLibId2String(int vendorId, int deviceId){
        return String.format("x%04Xx%04X", vendorId, deviceId);
    }

    /**
     * Преобразование 32-битного идентификатора (0xVVVVTTTT) в строку ("xVVVVxTTTT")
     * @param id = 0xVVVVTTTT
     */
    public static String deviceLibId2String(long id){
        return String.format("x%04Xx%04X", (id >> 0x10), (id & 0xFFFF));
    }

    /**
     * Преобразование массива данных в текстовое представление 16-тиричных данных
     * @param l_data - массив данных
     * @return строка вида "0x01cc" или "" в случае пустого массива данных
     */
    public static String Bytes2Hex(byte[] l_data) {
        return Bytes2Hex(l_data, 0, l_data.length);
    }
    public static String Bytes2Hex(byte[] l_data, int l_offset, int l_length) {
        StringBuilder result = new StringBuilder();
        for(int pos = 0; pos < l_length; pos++){
            result.append(Utils.Byte2Hex(l_data[pos + l_offset] & 0xFF));
        }
        if(0 != result.length()){
            return "0x" + result.toString();
        }
        return result.toString();
    }

    /**
     * Функция вычисляет количество единичных бит в данных
     * @param l_num - данные
     * @return количество единичных бит
     */
    public static int GetHBitQuantity(long l_num){
        int result = 0;
        while(0 != l_num){
            if(0 != (l_num & 0x01)){
                result++;
            }
            l_num >>>= 1;
        }
        return result;
    }

    /**
     * Функция отображения время работы с момента запуска с точностью до двух знаков
     * например: "2M 3d"
     * @param l_uptime количество миллисекунд работы обьекта с момента запуска
     * @param l_ymwdhms - строка-справочник обозначений: первый символ - год, второй - месяц, ..., седьмой - секунда
     * @return времени работы прошедшего с момента с точностью до двух знаков - например: "2M 3d"
     */
    public static String Uptime2Str(long l_uptime, String l_ymwdhms){
        if(l_uptime > YEAR){
            return Integer.toString((int)(l_uptime / YEAR)) + l_ymwdhms.charAt(0) + " " +
                    Integer.toString((int)((l_uptime % YEAR) / MONTH)) + l_ymwdhms.charAt(1);
        }
        if(l_uptime > MONTH){
            return Integer.toString((int)(l_uptime / MONTH)) + l_ymwdhms.charAt(1) + " " +
                    Integer.toString((int)((l_uptime % MONTH) / WEEK)) + l_ymwdhms.charAt(2);
        }
        if(l_uptime > WEEK){
            return Integer.toString((int)(l_uptime / WEEK)) + l_ymwdhms.charAt(2) + " " +
                    Integer.toString((int)((l_uptime % WEEK) / DAY)) + l_ymwdhms.charAt(3);
        }
        if(l_uptime > DAY){
            return Integer.toString((int)(l_uptime / DAY)) + l_ymwdhms.charAt(3) + " " +
                    Integer.toString((int)((l_uptime % DAY) / HOUR)) + l_ymwdhms.charAt(4);
        }
        if(l_uptime > HOUR){
            return Integer.toString((int)(l_uptime / HOUR)) + l_ymwdhms.charAt(4) + " " +
                    Integer.toString((int)((l_uptime % HOUR) / MINUTE)) + l_ymwdhms.charAt(5);
        }
        return Integer.toString((int)(l_uptime / MINUTE)) + l_ymwdhms.charAt(5) + " " +
                Integer.toString((int)((l_uptime % MINUTE) / SECOND)) + l_ymwdhms.charAt(6);
    }

    /**
     * Функция отображения timestamp в текстовом формате времени.
     * Формат даты: "HH:mm:ss dd.MM.yyyy"
     * @param l_timestamp значение времени
     * @return время в текстовом формате
     */
    public static synchronized String Timestamp2Str(long l_timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        return sdf.format(new Date(l_timestamp));
    }

    /**
     * Функция преобразования exception и его стека вызовов в текст.
     * @param l_ex exception
     * @return текстовая строка с описанием exception и стеком вызовов
     */
    public static String exception_stacktrace(Exception l_ex){
        StringBuilder sb = new StringBuilder("ERR:");
        sb.append(l_ex.toString());
        for(StackTraceElement st : l_ex.getStackTrace()){
            sb.append("\r\n").append(st.toString());
        }
        return sb.toString();
    }

    /**
     * Функция преобразования входной строки в корректное текстовое представление имени файла
     * @param l_text входная строка
     * @return сконвертированное имя файла
     */
    public static String String2Filename(String l_text){
        return l_text.replaceAll("[\"*\\+,\\/:;?<=>\\\\\\[\\]\\|\\s\\.]", "_");
    }
}
