/*
 * Log event for a command: the source that issued it, its type, the channel it targets and
 * optional raw parameter bytes, all fixed at construction and read back through getters.
 */
package calnera.events;

import calnera.Utils;
import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;

public class CommandEvent extends Event
{
    private ECommandSource command_source;
    private ECommandType command_type;
    private int channel_num;
    private byte[] param;

    public CommandEvent (int l_record_id, long l_timestamp, ECommandType l_command_type, ECommandSource l_command_source, int l_channel_num, byte[] l_param, boolean l_is_overflow)
    {
        super(l_record_id, l_timestamp, l_is_overflow);

        command_type = l_command_type;
        command_source = l_command_source;
        channel_num = l_channel_num;
        // The array is kept by reference, so later changes made by the caller show through
        // get_param.
        param = l_param;
    }

    public ECommandType get_command_type()
    {
        return command_type;
    }

    public ECommandSource get_source()
    {
        return command_source;
    }

    public int get_channel_num()
    {
        return channel_num;
    }

    public byte[] get_param()
    {
        return param;
    }

    public String toString()
    {
        // Source and type must be non-null here; a null param just drops the param part, otherwise
        // its bytes print as hex via Utils.
        return super.toString() + ", src:" + command_source.toString() + ", type:" + command_type.toString() + ", ch_num:" + Integer.toString(channel_num) + (null == param ? "" : ", param:" + Utils.printHexBinary(param));
    }

}
