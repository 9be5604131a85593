/*
 * Describes one command for a device channel: its source, type, target device, channel number,
 * optional binary param and timestamp, plus a result that starts as null. A command is built
 * either by local code through the first constructor or from a server wObject, where PARAM arrives
 * as hex text. get_wobjs writes the same keys back for reporting. result is volatile, so a result
 * set by the executing thread is seen by the thread that reports it.
 */
package ru.p5277.controller.base.local.commands;

import calnera.Utils;
import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A command to a device channel; result: null while pending, then true/false
public class Command
{
    protected c5277_instance root_inst;
    private Long id = null; // the server's id; local commands have none and are not reported
    private final ECommandSource source;
    private final ECommandType type;
    private final long device_id;
    private final int channel_num;
    private final byte[] param;
    /**
     * Not final, because set_timestamp may change it after construction.
     */
    private long timestamp;
    private volatile Boolean result = null;

    public Command(c5277_instance l_root_inst, ECommandSource l_source, ECommandType l_type, long l_device_id, int l_channel_num, byte[] l_param, long l_timestamp)
    {
        root_inst = l_root_inst;
        source = l_source;
        type = l_type;
        device_id = l_device_id;
        channel_num = l_channel_num;
        param = l_param;
        timestamp = l_timestamp;
    }

    // An element of a device's COMMANDS array from the server
    public Command(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        root_inst = l_root_inst;
        id = l_wobj.contains(wDict.ID) ? l_wobj.get(wDict.ID).getLong() : null;
        // Missing fields get defaults: source CLIENT, device and channel 0, timestamp 0 and param
        // null.
        source = l_wobj.contains(wDict.SOURCE_ID) ? ECommandSource.fromInt(l_wobj.get(wDict.SOURCE_ID).getInteger()) : ECommandSource.CLIENT;
        type = ECommandType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        device_id = l_wobj.contains(wDict.DEVICE_ID) ? l_wobj.get(wDict.DEVICE_ID).getLong() : 0;
        channel_num = l_wobj.contains(wDict.NUM) ? l_wobj.get(wDict.NUM).getInteger() : 0;
        // The hex text is decoded to bytes here and encoded back by get_wobjs and toString.
        param = l_wobj.contains(wDict.PARAM) ? Utils.parseHexBinary(l_wobj.get(wDict.PARAM).getString()) : null;
        timestamp = l_wobj.contains(wDict.TIMESTAMP) ? l_wobj.get(wDict.TIMESTAMP).getLong() : 0;
    }

    // Reported to the server with its result
    public wObject get_wobjs()
    {
        wObject w_result = new wObject();
        w_result.add(new wNumber(wDict.ID, id));
        w_result.add(new wNumber(wDict.DEVICE_ID, device_id));
        w_result.add(new wNumber(wDict.SOURCE_ID, source.get_id()));
        w_result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        w_result.add(new wNumber(wDict.NUM, channel_num));
        w_result.add(new wString(wDict.PARAM, null == param ? null : Utils.printHexBinary(param)));
        w_result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        // Encodes the result as 1 for true, 0 for false and null while pending.
        w_result.add(new wNumber(wDict.RESULT, null == result ? null : (result ? 1 : 0)));
        return w_result;
    }

    public Long get_id()
    {
        return id;
    }

    public ECommandType getType()
    {
        return type;
    }

    public long get_device_id()
    {
        return device_id;
    }

    public int get_channel_num()
    {
        return channel_num;
    }

    public byte[] get_param()
    {
        return param;
    }

    public long get_timestamp()
    {
        return timestamp;
    }

    public void set_timestamp(long l_timestamp)
    {
        timestamp = l_timestamp;
    }

    public Boolean get_result()
    {
        return result;
    }

    public void set_result(Boolean l_result)
    {
        result = l_result;
    }

    @Override
    public String toString()
    {
        // Prints the type, then the channel in brackets, then a colon and the hex of param; with
        // no param the colon part is left out.
        return type + "[" + channel_num + "]" + (null == param ? "" : ":" + Utils.printHexBinary(param));
    }
}
