/*
 * Unit checks for the calnera core types, each test building its own inputs and asserting one
 * observable result: time formatting, enum lookup by letter, bounded bridge buffers, PnP info
 * serialization, measure archive JSON, configuration block filtering and a sample inform scenario.
 * No test shares state with another. LH is a log handler that discards everything, passed wherever
 * a constructor needs one.
 */
package calnera;

import c5277_configuration.ConfigurationRecord;
import calnera.enums.*;
import calnera.events.Event;
import calnera.instances.BridgeInstance;
import calnera.scenarios.SCDevice;
import calnera.scenarios.SCMeasures;
import calnera.scenarios.SCPlace;
import calnera.scenarios.info.messages.Message;
import callabex.scenarios.inform.InformExample1;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class CalneraTest
{
    static final LogHandler LH = (l_type, l_message, l_data) -> {};

    @Test
    void time2b_prints_hh_mm()
    {
        // "7:5" comes back with both fields zero-padded to two digits.
        assertEquals("07:05", new calnera.vars.Time2B("7:5").toString());
    }

    @Test
    void inform_type_from_letter_code()
    {
        assertEquals(EInformType.EMAIL, EInformType.fromInt('E'));
        // A letter with no matching type maps to _UNSUPPORTED instead of failing.
        assertEquals(EInformType._UNSUPPORTED, EInformType.fromInt('x'));
    }

    @Test
    void bridge_drops_oldest_bytes()
    {
        // Both buffers hold 10 bytes, so the 8 + 5 = 13 bytes added below overflow them by 3.
        BridgeInstance bi = new BridgeInstance(LH, null, 0, 10, 10)
        {
            { tx_buffer = ByteBuffer.allocate(10); rx_buffer = ByteBuffer.allocate(10); }
            public boolean touch() { return false; }
            public EProcResult info(DeviceInfo l_info, boolean l_uid) { return EProcResult.UNSUPPORTED; }
            public EProcResult exec(ECommandType l_ct, int l_ch, byte[] l_param) { return EProcResult.UNSUPPORTED; }
            public EProcResult inquire(HashMap<Integer, Object> l_m, HashMap<Integer, Event> l_e) { return EProcResult.UNSUPPORTED; }
        };
        bi.set_is_up(true);
        bi.rx_add(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, 0);
        bi.rx_add(new byte[] {8, 9, 10, 11, 12}, 0);
        // The three oldest bytes 0, 1 and 2 are dropped, and the newest ten are kept in order.
        assertArrayEquals(new byte[] {3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, bi.rx_pull());
        // The tx side gets the same overflowing adds; there is no assertion, so it only has to
        // take them without throwing.
        bi.tx_add(new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
        bi.tx_add(new byte[] {8, 9, 10, 11, 12});
    }

    @Test
    void pnp_info_round_trip() throws Exception
    {
        PnPInfo out = new PnPInfo();
        // One instance writes every field to base64 and a fresh one reads it back, so the checks
        // below cover the encoding in both directions.
        out.from_base64(new PnPInfo("gw", 1, 3, "D1", "sensor", true, "pcb", "fw", 5,
            new HashMap<>(Map.of(1, "a")), new HashMap<>(Map.of(2, "b"))).to_base64());
        assertEquals("fw", out.get_fw_version());
        assertEquals(5, out.get_pref_iface_type_id());
        assertEquals(Map.of(1, "a"), out.get_params());
        assertEquals(Map.of(2, "b"), out.get_iface_params());
    }

    @Test
    void measure_archive_json_array()
    {
        MeasureArchive ma = new MeasureArchive();
        // Records are numbered 1, 2 in the order added. A record VALUE is written as a number
        // while an item VALUE is written as a string, and a record with no items gets an empty
        // ITEMS array.
        ma.add(new MeasureArchive.Record(10));
        ma.getFirst().add(1, 5);
        ma.add(new MeasureArchive.Record(20));
        assertEquals("[{\"ID\":1,\"VALUE\":10,\"ITEMS\":[{\"ID\":1,\"VALUE\":\"5\"}]},{\"ID\":2,\"VALUE\":20,\"ITEMS\":[]}]", ma.toString());
    }

    /**
     * Builds a configuration row from type, id, name and value, leaving every other constructor
     * argument null or false.
     */
    static ConfigurationRecord cr(EConfigurationRecordType l_type, int l_id, String l_name, String l_value)
    {
        return new ConfigurationRecord(l_type, l_id, l_name, l_value, null, null, false, false, null);
    }

    @Test
    void cblocks_keep_rows_of_their_own_block()
    {
        // Two CBLOCK_START..BLOCK_END blocks: the first holds b=1 and the second a=y.
        List<ConfigurationRecord> crs = new ArrayList<>(List.of(
            cr(EConfigurationRecordType.CBLOCK_START, 1, "", "1"), cr(EConfigurationRecordType.TEXTFIELD, 2, "b", "1"),
            cr(EConfigurationRecordType.BLOCK_END, 3, "", ""), cr(EConfigurationRecordType.CBLOCK_START, 4, "", "1"),
            cr(EConfigurationRecordType.TEXTFIELD, 5, "a", "y"), cr(EConfigurationRecordType.BLOCK_END, 6, "", "")));
        // Only the second block has a row named "a" with value "y", so one map comes back, and it
        // holds only that block's row, without b from the first.
        LinkedList<HashMap<String, ConfigurationRecord>> res = ConfigurationRecord.get_cblocks(null, "a", "y", true, crs);
        assertEquals(1, res.size());
        assertEquals(Set.of("a"), res.get(0).keySet());
    }

    @Test
    void inform_example_sounds_on_third_rising_edge()
    {
        InformExample1 ie = new InformExample1(LH, 0);
        // One place with id 7 and one device with id 1 assigned to place 7.
        assertTrue(ie.init(Map.of(), Map.of("детская", new SCPlace(7, "детская")),
            Map.of(1L, new SCDevice(1, "u", 1, 7L, "свет", Map.of()))));
        List<Message> out = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            // The same measure on DATA_PORT channel 0 is fed on every pass. exec must answer
            // false, false, true, and only the third call adds a message.
            SCMeasures m = new SCMeasures(1, 0, Map.of(EMeasureType.DATA_PORT, Map.of(0, new SCMeasures.Measure(false, true))));
            assertEquals(2 == i, ie.exec(Map.of(1L, m), out));
        }
        assertEquals(1, out.size());
    }
}
