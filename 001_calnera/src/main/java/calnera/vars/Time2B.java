/*
 * Stores a time of day packed into one short and reads it back as hour, minute or an HH:MM string.
 */
package calnera.vars;

/**
 * 0x YY XX
 * XX - minute
 * YY - hour
 * */
public class Time2B {
    private short time;

    public Time2B(int l_time) {
        time = (short) l_time;
    }

    public Time2B(short l_hour, short l_minute) {
        time = (short) ((l_hour << 8) + l_minute);
    }

    public Time2B(String l_time) {
        String[] parts = l_time.split(":");
        // For "09:30" this gives (9 << 8) + 30 = 2334; text without a colon, or with non-digit
        // parts, throws.
        time = (short) ((Integer.parseInt(parts[0]) << 8) + Integer.parseInt(parts[1]));
    }

    public int get_hour() {
        return (time >> 8);
    }

    public int get_minute() {
        return (time & 0x00FF);
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d", get_hour(), get_minute());
    }
}
