/*
 * Tests the bus5277 frame format and the device and gateway instances that talk over it, driven by
 * scripted links rather than hardware. frame() builds a raw reply frame, and Link plays the far
 * end of an interface by turning each request into such a reply. buffering_gateway scripts a
 * gateway that stages data in a 256-byte buffer and forwards it to a device function. gateway()
 * wraps any link in a Bus5277GatewayInstance, whose get_next_iface gives the child interfaces that
 * the transfer tests talk through.
 */
package ru.p5277.cip.bus5277;

import calnera.DeviceInfo;
import calnera.LogHandler;
import calnera.Packet;
import calnera.Utils;
import calnera.enums.*;
import calnera.events.CommandEvent;
import calnera.events.Event;
import calnera.interfaces.Interface;
import org.junit.jupiter.api.Test;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class Bus5277Test
{
    static final LogHandler LH = (l_type, l_message, l_data) -> {};

    /**
     * Lays out address, total length, code, body and a trailing CRC8 over everything before it. A
     * one-byte body gives a 5-byte frame with the CRC at index 4; a null body gives a 4-byte
     * frame.
     */
    static byte[] frame(int l_addr, int l_code, byte[] l_body)
    {
        int len = 4 + (null == l_body ? 0 : l_body.length);
        byte[] f = new byte[len];
        f[0] = (byte) l_addr;
        f[1] = (byte) len;
        f[2] = (byte) l_code;
        if (null != l_body) System.arraycopy(l_body, 0, f, 3, l_body.length);
        f[len - 1] = Utils.CRC8_1w(f, 0, len - 1);
        return f;
    }

    // answers each request with l_answer; a gateway link hands the reply out in the parts asked, a device link whole
    static class Link extends Interface
    {
        /**
         * Maps the exact request bytes to the full reply frame.
         */
        final Function<byte[], byte[]> answer;
        final boolean whole;
        /**
         * reply holds the current reply, and pos tracks how much of it a non-whole link has handed
         * out.
         */
        byte[] reply;
        int pos;

        Link(Function<byte[], byte[]> l_answer, boolean l_whole, Map<Integer, String> l_params)
        {
            super(EInterfaceType.BUS5277, new HashMap<>(l_params));
            answer = l_answer;
            whole = l_whole;
        }

        public Packet communicate(Packet l_p, int l_n, long l_timeout, boolean l_silent)
        {
            try
            {
                // A null packet asks for more of the current reply, so only a real request
                // recomputes the reply and rewinds pos.
                if (null != l_p)
                {
                    // get_data may be longer than the frame, so only get_length bytes are passed
                    // to the script.
                    reply = answer.apply(Arrays.copyOf(l_p.get_data(), l_p.get_length()));
                    pos = 0;
                }
                if (whole)
                {
                    Bus5277Packet r = new Bus5277Packet(new Packet(reply));
                    r.set_result(EProcResult.OK);
                    return r;
                }
                // Each call hands out the next l_n bytes: reads of 3 and then 5 return reply[0..3)
                // and then reply[3..8).
                pos += l_n;
                return new Packet(EProcResult.OK, Arrays.copyOfRange(reply, pos - l_n, pos), l_n);
            }
            catch (Exception ex)
            {
                // Any exception, such as a reply that fails to parse, becomes a FAULT packet.
                return new Packet(EProcResult.FAULT);
            }
        }

        public EProcResult connect(HashMap<Integer, String> l_params) { connected.set(true); return EProcResult.OK; }

        public EProcResult disconnect() { connected.set(false); return EProcResult.OK; }
    }

    @Test
    void frame_rules() throws Exception
    {
        // Pins the checksum on the common check input "123456789".
        assertEquals((byte) 0xA1, Utils.CRC8_1w("123456789".getBytes(), 0, 9));
        // Address 0, length 4, INFO code 1 and the CRC; this address form has no body.
        assertArrayEquals(new byte[] {0, 4, 1, 0x65}, new Bus5277Packet(EFunc.INFO, 0).get_data());
        byte[] uid = {0x52, 0x77, 0, 0, 0, 0, 0, 2};
        // Addressing by UID puts 0x7F in the address byte and sets 0x40 in the code (1 becomes
        // 0x41). The 8 UID bytes come before the CRC, giving 3 + 8 + 1 = 12 bytes.
        byte[] f = new Bus5277Packet(EFunc.INFO, uid).get_data();
        assertEquals(12, f.length);
        assertArrayEquals(new byte[] {0x7F, 12, 0x41}, Arrays.copyOf(f, 3));
        assertArrayEquals(uid, Arrays.copyOfRange(f, 3, 11));
        assertEquals(Utils.CRC8_1w(f, 0, 11), f[11]);
        // Reply code 0x80 parses as EResp.OK, and the address byte becomes the destination
        // address.
        Bus5277Packet p = new Bus5277Packet(new Packet(frame(5, 0x80, new byte[] {0x2A})));
        assertEquals(EResp.OK, p.get_resp());
        assertEquals(5, p.get_dst_addr());
        assertArrayEquals(new byte[] {0x2A}, ((BodyRaw) p.get_body()).get_data());
        byte[] bad = frame(5, 0x80, new byte[] {0x2A});
        // One changed body byte breaks the CRC, so parsing must throw.
        bad[3]++;
        assertThrows(Exception.class, () -> new Bus5277Packet(new Packet(bad)));
        // A 37-byte body makes a 41-byte frame with a correct CRC, so it is rejected for its size
        // alone.
        assertThrows(Exception.class, () -> new Bus5277Packet(new Packet(frame(5, 0x80, new byte[37]))));
        // a UID-addressed function frame parses back as built
        p = new Bus5277Packet(new Packet(new Bus5277Packet(EFunc.DATA_READ, uid, new BodyRaw(new byte[] {0, 1}, 0, 2)).get_data()));
        assertEquals(EFunc.DATA_READ, p.get_function());
        assertArrayEquals(uid, p.get_uid());
        assertArrayEquals(new byte[] {0, 1}, ((BodyRaw) p.get_body()).get_data());
        // time sync carries the epoch seconds
        f = new Bus5277Packet(EFunc.TIMESYNC, 0, new BodyTimeSync()).get_data();
        // Bytes 3..6 hold the seconds since the epoch, big-endian and read as unsigned. The 5 s of
        // slack covers the time between building and checking.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - (ByteBuffer.wrap(f, 3, 4).getInt() & 0xFFFFFFFFL)) < 5);
    }

    @Test
    void trigger_write_parse_round_trip() throws Exception
    {
        // The hex command parameter "01020304" is stored as the four bytes 1, 2, 3, 4.
        Trigger t = new Trigger(1, EMeasureType.TEMPERATURE, 3, "-1.25", ECommandType.TURN_ON.get_id(), 2, "01020304");
        byte[] f = new Bus5277Packet(EFunc.TRIGGER_TWRITE, 1, new BodyTriggerWrite(5, t)).get_data();
        Trigger r = new Trigger();
        // The trigger starts at offset 4, one byte past the three-byte header, and is 13 bytes
        // long.
        r.parse(f, 4, 13);
        assertEquals("-1.25", r.get_meas_value(EVarType.FLOAT));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, r.get_cmd_param());
        assertEquals(3, r.get_meas_channel());
        assertEquals(2, r.get_cmd_channel());
        assertEquals(EMeasureType.TEMPERATURE.get_id(), r.get_meas_type_id());
        t = new Trigger(1, EMeasureType.BRIGHT, 0, "300", ECommandType.TURN_ON.get_id(), 0, null);
        r.parse(new Bus5277Packet(EFunc.TRIGGER_TWRITE, 1, new BodyTriggerWrite(5, t)).get_data(), 4, 13);
        // An integer brightness is written with var type id 1 and reads back as "300"; no command
        // parameter is given here.
        assertEquals(1, r.get_var_type_id());
        assertEquals("300", r.get_meas_value(EVarType.INTEGER));
    }

    @Test
    void history_command_event() throws Exception
    {
        byte[] rec = {0, 0, 1, (byte) 0x86, (byte) 0xA0, 0, 0, 1, 0x11, 0x70, 0x30, 1, 1, 0}; // 60 s ago, manual TURN_ON ch 1
        // Requests other than HISTORY_PULL get code 0x81. A pull whose first body byte is 0 gets
        // the record with code 0x80, and any later pull gets 0x87, which ends the history.
        Link link = new Link(req -> EFunc.HISTORY_PULL.get_id() != req[2] ? frame(1, 0x81, null)
            : 0 == req[3] ? frame(1, 0x80, rec) : frame(1, 0x87, null), true, Map.of(EParamType.BUS_ADDR.get_id(), "1"));
        Bus5277DeviceInstance dev = new Bus5277DeviceInstance(LH, null, 0, 1)
        {
            protected void data_parser(long l_stamp, byte[] l_data, HashMap<Integer, Object> l_measures, boolean l_corrected) {}
            protected EProcResult inquire_rs485(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) { return null; }
            public EProcResult exec(ECommandType l_ct, int l_ch, byte[] l_param) { return null; }
        };
        // The link is whole, so each reply is parsed as one frame.
        dev.init(null, link, new HashMap<>());
        HashMap<Integer, Event> events = new HashMap<>();
        assertEquals(EProcResult.OK, dev.inquire(new HashMap<>(), events));
        // The single history record becomes the event under key 0.
        CommandEvent ev = (CommandEvent) events.get(0);
        assertEquals(ECommandSource.DEVICE_MANUAL, ev.get_source());
        assertEquals(ECommandType.TURN_ON, ev.get_command_type());
        assertEquals(1, ev.get_channel_num());
        // The event time must be now minus 60 s, within 5 s.
        assertTrue(Math.abs(System.currentTimeMillis() - 60000 - ev.get_timestamp()) < 5000);
    }

    // gateway side of IFACE_OPEN / BUFFER_WRITE / IFACE_COMM / BUFFER_READ / IFACE_CLOSE; l_dev gives the reply to the buffered request
    static Link buffering_gateway(Function<byte[], byte[]> l_dev)
    {
        // buf is the gateway's staging buffer. reply is a one-element array so the lambda can
        // replace the device's last reply.
        byte[] buf = new byte[256];
        byte[][] reply = new byte[1][];
        // The link is not whole, so the gateway instance reads each reply frame in the parts it
        // asks for.
        return new Link(req ->
        {
            // b is the body: the frame without its three header bytes and its CRC.
            byte[] b = Arrays.copyOfRange(req, 3, req.length - 1);
            switch (EFunc.fromInt(req[2]))
            {
                // BUFFER_WRITE: b[0] is the buffer offset, and the rest of b is the data stored
                // there.
                case BUFFER_WRITE: System.arraycopy(b, 1, buf, b[0], b.length - 1); return frame(0, 0x80, null);
                case IFACE_COMM:
                    // IFACE_COMM: b[0] is the request length. A body longer than 4 bytes carries
                    // the request inline from byte 4; otherwise the request is taken from buf. The
                    // device reply is kept, and only its length is answered.
                    reply[0] = l_dev.apply(Arrays.copyOf(4 < b.length ? Arrays.copyOfRange(b, 4, b.length) : buf, b[0]));
                    return frame(0, 0x80, new byte[] {(byte) reply[0].length});
                // BUFFER_READ: b[0] is the offset into the kept reply and b[1] is the number of
                // bytes.
                case BUFFER_READ: return frame(0, 0x80, Arrays.copyOfRange(reply[0], b[0], b[0] + b[1]));
                // IFACE_OPEN, IFACE_CLOSE and any other function just get OK with no body.
                default: return frame(0, 0x80, null);
            }
        }, false, Map.of());
    }

    static Bus5277GatewayInstance gateway(Interface l_link)
    {
        // iface is set in the initializer, before any child interface is made, since the children
        // talk through it.
        return new Bus5277GatewayInstance(LH, 0)
        {
            { iface = l_link; }
            public boolean touch() { return false; }
            public EProcResult info(DeviceInfo l_info, boolean l_uid) { return null; }
            public EProcResult exec(ECommandType l_ct, int l_ch, byte[] l_param) { return null; }
            public EProcResult inquire(HashMap<Integer, Object> l_m, HashMap<Integer, Event> l_e) { return null; }
        };
    }

    @Test
    void long_bus5277_transfer_through_gateway_buffer() throws Exception
    {
        byte[] body = new byte[30];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // 30 body bytes make a 34-byte request frame.
        Bus5277Packet req = new Bus5277Packet(EFunc.SETTINGS_WRITE, 1, new BodyRaw(body, 0, 30));
        // The device answers OK with the request's first 31 bytes as its body, a 35-byte reply
        // frame.
        Bus5277GatewayInstance gw = gateway(buffering_gateway(r -> frame(1, 0x80, Arrays.copyOf(r, 31))));
        Interface child = gw.get_next_iface(0, EInterfaceType.BUS5277, 0, new HashMap<>());
        Bus5277Packet resp = (Bus5277Packet) child.communicate(req, 40, 100, false);
        assertEquals(EProcResult.OK, resp.get_result());
        assertEquals(EResp.OK, resp.get_resp());
        // The reply body must arrive whole and in order.
        assertArrayEquals(Arrays.copyOf(req.get_data(), 31), ((BodyRaw) resp.get_body()).get_data());
    }

    @Test
    void long_rs485_transfer_through_gateway_buffer()
    {
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 3);
        // The device echoes the request with its first byte set to 0x55.
        Bus5277GatewayInstance gw = gateway(buffering_gateway(r -> { byte[] o = r.clone(); o[0] = 0x55; return o; }));
        // RS485 children get a baud rate among their params.
        Interface child = gw.get_next_iface(0, EInterfaceType.RS485, 1, new HashMap<>(Map.of(EParamType.SERIAL_BAUDRATE.get_id(), "9600")));
        Packet resp = child.communicate(new Packet(data), 40, 100, false);
        assertEquals(EProcResult.OK, resp.get_result());
        data[0] = 0x55;
        assertArrayEquals(data, resp.get_data());
    }

    @Test
    void empty_reply_through_gateway_buffer() throws Exception
    {
        Bus5277GatewayInstance gw = gateway(buffering_gateway(r -> new byte[0]));
        // The device answers nothing; the BUS5277 child must still report OK and return a
        // Bus5277Packet.
        Packet resp = gw.get_next_iface(0, EInterfaceType.BUS5277, 0, new HashMap<>()).communicate(new Bus5277Packet(EFunc.COMMAND_EXEC, 1), 0, 100, false);
        assertEquals(EProcResult.OK, resp.get_result());
        assertTrue(resp instanceof Bus5277Packet);
        resp = gw.get_next_iface(0, EInterfaceType.RS485, 1, new HashMap<>(Map.of(EParamType.SERIAL_BAUDRATE.get_id(), "9600"))).communicate(new Packet(new byte[] {1, 2}), 0, 100, false);
        assertEquals(EProcResult.OK, resp.get_result());
        // The RS485 child reports OK with a zero-length packet.
        assertEquals(0, resp.get_length());
    }

    @Test
    void slow_rs485_device_gets_callers_timeout()
    {
        // the device answers in 100 ms: the gateway gives up before that (timeout/2 in IFACE_COMM) and so does the link
        Link buffering = buffering_gateway(r -> r.clone());
        // The third and fourth body bytes of IFACE_COMM are read as a big-endian 16-bit timeout.
        // If twice that value is under 100, the request gets a failure reply; anything else goes
        // to the buffering script, whose buf and reply it shares.
        Link slow = new Link(req -> EFunc.IFACE_COMM.get_id() == req[2] && ((req[5] & 0xFF) * 256 + (req[6] & 0xFF)) * 2 < 100 ? frame(0, 0x81, null) : buffering.answer.apply(req), false, Map.of())
        {
            public Packet communicate(Packet l_p, int l_n, long l_timeout, boolean l_silent)
            {
                // On the link itself, an IFACE_COMM sent with less than 100 ms to wait times out.
                return null != l_p && EFunc.IFACE_COMM.get_id() == l_p.get_data()[2] && l_timeout < 100 ? new Packet(EProcResult.TIMEOUT) : super.communicate(l_p, l_n, l_timeout, l_silent);
            }
        };
        Interface child = gateway(slow).get_next_iface(0, EInterfaceType.RS485, 1, new HashMap<>(Map.of(EParamType.SERIAL_BAUDRATE.get_id(), "9600")));
        byte[] data = new byte[40];
        Arrays.fill(data, (byte) 7);
        // The caller allows 200 ms; both checks pass only if the gateway instance derives its
        // waits from that timeout.
        Packet resp = child.communicate(new Packet(data), 40, 200, false);
        assertEquals(EProcResult.OK, resp.get_result());
        assertArrayEquals(data, resp.get_data());
    }
}
