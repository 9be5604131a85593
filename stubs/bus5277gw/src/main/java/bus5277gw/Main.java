// Stand-in for a bus5277 gateway device, not the product: a TCP server on loopback answering bus5277 frames as the
// gateway at bus address 0, with one two-channel relay (bus address 1) behind it on its bus.
// Frame: [addr][len = all bytes with the CRC][code][body][CRC8 Dallas/Maxim]; UID-addressed: [0x7F][len][func|0x40][UID8][body][CRC8].
// Usage: java -jar bus5277gw-<version>.jar <port>
package bus5277gw;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Main
{
    static final int OK = 0x80, NO_ANSWER = 0x81, INVALID_PACKET = 0x82, ILLEGAL_FUNCTION = 0x83, ILLEGAL_DATA_ADDR = 0x84,
        NO_DATA = 0x87, ILLEGAL_CHANNEL = 0x89, ILLEGAL_COMMAND = 0x8A;
    static final int INFO = 0x01, DATA_READ = 0x03, COMMAND_EXEC = 0x06, HISTORY_PULL = 0x07, EXTRASCAN = 0x08, TIMESYNC = 0x09,
        COMM = 0x10, RESTART = 0x3A, RESET = 0x3B, FULL_RESET = 0x3C, UID_SCAN = 0x40;
    static final long GW_SERIAL = 0x5277000000000001L, RELAY_UID = 0x5277000000000002L;
    static final int RELAY_ADDR = 1, CHANNELS = 2;
    static final long start = System.currentTimeMillis();
    static int relay_state = 0;         // bit n-1: channel n is on
    static boolean relay_news = false;  // set by a change, reported once by EXTRASCAN

    public static void main(String[] l_args) throws IOException
    {
        ServerSocket ss = new ServerSocket(Integer.parseInt(l_args[0]), 4, InetAddress.getLoopbackAddress());
        System.out.println("bus5277 gateway stand-in on " + ss.getLocalSocketAddress());
        serve(ss);
    }

    // serves each connection in its own thread until the server socket is closed
    public static void serve(ServerSocket l_ss)
    {
        try
        {
            while (true)
            {
                Socket s = l_ss.accept();
                new Thread(() -> session(s), "bus5277gw session").start();
            }
        }
        catch (IOException ex) {}
    }

    static void session(Socket l_s)
    {
        try (Socket s = l_s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream())
        {
            while (true)
            {
                byte[] f = new byte[2];
                in.readFully(f);
                int len = f[1] & 0xff;
                if (len < 4 || len >= 40)
                {
                    in.skip(in.available());
                    continue;
                }
                f = Arrays.copyOf(f, len);
                in.readFully(f, 2, len - 2);
                byte[] r = gateway(f);
                if (null != r)
                {
                    out.write(r);
                    out.flush();
                }
            }
        }
        catch (IOException ex) {}
    }

    static byte[] frame(int l_addr, int l_code, byte[]... l_parts)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(l_addr);
        b.write(0);
        b.write(l_code);
        for (byte[] p : l_parts) b.write(p, 0, p.length);
        b.write(0);
        byte[] f = b.toByteArray();
        f[1] = (byte) f.length;
        f[f.length - 1] = crc8(f, f.length - 1);
        return f;
    }

    // Dallas/Maxim 1-Wire CRC8: reflected polynomial 0x8C, initial 0
    static byte crc8(byte[] l_data, int l_length)
    {
        int crc = 0;
        for (int i = 0; i < l_length; i++)
        {
            crc ^= l_data[i] & 0xff;
            for (int b = 0; b < 8; b++) crc = 0 != (crc & 1) ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return (byte) crc;
    }

    static byte[] bytes(long l_value, int l_n)
    {
        byte[] b = new byte[l_n];
        for (int i = l_n - 1; i >= 0; i--, l_value >>>= 8) b[i] = (byte) l_value;
        return b;
    }

    // 40-bit count of 2 ms ticks since start
    static byte[] uptime()
    {
        return bytes((System.currentTimeMillis() - start) / 2, 5);
    }

    // INFO: magic, type, serial, pcb version, fw version, bus address, bootloader version (255: none), uptime
    static byte[][] info(int l_type, long l_serial, int l_addr)
    {
        return new byte[][] {bytes(0x5277, 2), bytes(l_type, 2), bytes(l_serial, 8), {10, 12, (byte) l_addr, (byte) 255}, uptime()};
    }

    static synchronized byte[] gateway(byte[] l_f)
    {
        if (0 != l_f[0]) return null;  // nobody else sits on this link
        if (crc8(l_f, l_f.length - 1) != l_f[l_f.length - 1]) return frame(0, INVALID_PACKET);
        byte[] body = Arrays.copyOfRange(l_f, 3, l_f.length - 1);
        try
        {
            switch (l_f[2] & 0xff)
            {
                case INFO: return frame(0, OK, info(0x0100, GW_SERIAL, 0));
                case EXTRASCAN:
                    byte[] bits = new byte[16];  // addresses 0..127, MSB first
                    if (relay_news) bits[RELAY_ADDR >> 3] |= 0x80 >> (RELAY_ADDR & 7);
                    relay_news = false;
                    return frame(0, OK, bits);
                case TIMESYNC: case RESTART: case RESET: case FULL_RESET: return frame(0, OK);
                case COMM:
                    byte[] r = relay(body);
                    return null == r ? frame(0, NO_ANSWER) : frame(0, OK, r);
                default: return frame(0, ILLEGAL_FUNCTION);
            }
        }
        catch (RuntimeException ex)
        {
            return frame(0, INVALID_PACKET);
        }
    }

    // the relay's reply to a frame on the bus behind the gateway, null when it keeps silent
    static byte[] relay(byte[] l_f)
    {
        if (l_f.length < 4 || (l_f[1] & 0xff) != l_f.length || crc8(l_f, l_f.length - 1) != l_f[l_f.length - 1]) return null;
        int code = l_f[2] & 0xff;
        byte[] body;
        if (0 == l_f[0] && UID_SCAN == code)  // [UID8][prefix]: present when the top prefix+1 bits match
        {
            int n = l_f[11] + 1;
            long mask = 64 == n ? -1L : ~(-1L >>> n);
            return 0 == ((ByteBuffer.wrap(l_f, 3, 8).getLong() ^ RELAY_UID) & mask) ? frame(RELAY_ADDR, OK) : null;
        }
        if (0x7F == l_f[0] && 0 != (code & 0x40))
        {
            if (RELAY_UID != ByteBuffer.wrap(l_f, 3, 8).getLong()) return null;
            code &= 0x3F;
            body = Arrays.copyOfRange(l_f, 11, l_f.length - 1);
        }
        else if (RELAY_ADDR == l_f[0]) body = Arrays.copyOfRange(l_f, 3, l_f.length - 1);
        else return null;
        byte[] data = {(byte) relay_state};  // the relay's data: one byte of channel states
        switch (code)
        {
            case INFO: return frame(RELAY_ADDR, OK, info(0x0001, RELAY_UID, RELAY_ADDR));
            case DATA_READ:  // [offset][length]
                if (body[0] >= data.length) return frame(RELAY_ADDR, ILLEGAL_DATA_ADDR);
                return frame(RELAY_ADDR, OK, uptime(), Arrays.copyOfRange(data, body[0], Math.min(data.length, body[0] + body[1])));
            case HISTORY_PULL: return frame(RELAY_ADDR, NO_DATA, uptime(), data);  // no history kept, the data instead
            case COMMAND_EXEC:  // [command][channel-1][params]
                int ch = body[1], bit = 1 << ch;
                if (ch < 0 || ch >= CHANNELS) return frame(RELAY_ADDR, ILLEGAL_CHANNEL);
                switch (body[0])
                {
                    case 1: relay_state |= bit; break;
                    case 2: relay_state &= ~bit; break;
                    case 3: relay_state ^= bit; break;
                    default: return frame(RELAY_ADDR, ILLEGAL_COMMAND);
                }
                relay_news = true;
                System.out.println("relay channel " + (ch + 1) + (0 != (relay_state & bit) ? " on" : " off"));
                return frame(RELAY_ADDR, OK);
            case RESTART: case RESET: case FULL_RESET: return frame(RELAY_ADDR, OK);
            default: return frame(RELAY_ADDR, ILLEGAL_FUNCTION);
        }
    }
}
