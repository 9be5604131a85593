/*
 * Encodes a device command. The generic ECommandType is mapped to a bus ECmd code, which is
 * written with a zero-based channel index and optional raw parameter bytes. The mapping runs in
 * build_data, so an unmapped command type is only reported when the body is serialised, not when
 * it is created.
 */
package ru.p5277.cip.bus5277;

import calnera.Utils;
import calnera.enums.ECommandType;

import java.io.UnsupportedEncodingException;

import ru.p5277.cip.bus5277.enums.ECmd;

public class BodyCommand extends Body {

    private ECommandType command;
    private int channel_num;
    /**
     * Raw parameter bytes appended after the two header bytes; null means there are none.
     */
    private byte[] param;

    public BodyCommand(ECommandType l_command, int l_channel_num, byte[] l_param) throws UnsupportedEncodingException {
        command = l_command;
        channel_num = l_channel_num;
        param = l_param;
    }

    @Override
    public byte get_length() {
        // Two header bytes, for command id and channel, plus the parameters: a three-byte param
        // gives 2 + 3 = 5.
        return (byte) (2 + (null == param ? 0 : param.length));
    }

    @Override
    void build_data(int l_offset, byte[] l_data) {
        ECmd ecmd = null;
        // ENABLE and DISABLE map to ACTIVATE and DEACTIVATE; every other listed type maps to the
        // code of the same name.
        switch (command) {
            case CANCEL:
                ecmd = ECmd.CANCEL;
                break;
            case DEC_POWER:
                ecmd = ECmd.DEC_POWER;
                break;
            case EXECUTE:
                ecmd = ECmd.EXECUTE;
                break;
            case INC_POWER:
                ecmd = ECmd.INC_POWER;
                break;
            case SET_MODE:
                ecmd = ECmd.SET_MODE;
                break;
            case SET_POWER:
                ecmd = ECmd.SET_POWER;
                break;
            case SET_TIMER:
                ecmd = ECmd.SET_TIMER;
                break;
            case SET_VALUE:
                ecmd = ECmd.SET_VALUE;
                break;
            case SWITCH:
                ecmd = ECmd.SWITCH;
                break;
            case TURN_OFF:
                ecmd = ECmd.TURN_OFF;
                break;
            case TURN_ON:
                ecmd = ECmd.TURN_ON;
                break;
            case ENABLE:
                ecmd = ECmd.ACTIVATE;
                break;
            case DISABLE:
                ecmd = ECmd.DEACTIVATE;
                break;
            case SET_POWER_SLOW:
                ecmd = ECmd.SET_POWER_SLOW;
                break;
        }
        // Any ECommandType not listed above leaves ecmd null and aborts serialisation here.
        if (null == ecmd) throw new UnsupportedOperationException();
        l_data[l_offset + 0] = (byte) ecmd.get_id();
        // channel_num is one-based, so channel 1 is sent as 0 and channel 8 as 7; the parameters
        // then start at byte 2.
        l_data[l_offset + 1] = (byte) (channel_num - 1);
        if (null != param) System.arraycopy(param, 0, l_data, l_offset + 2, param.length);
    }
    
    public ECommandType get_command() { return command; }
    public int get_channel_num() { return channel_num; }
    /**
     * Returns the parameters as a hex string rather than as raw bytes.
     */
    public String get_param() throws UnsupportedEncodingException { return null == param ? null : Utils.Bytes2Hex(param); }
    @Override
    public String toString() { return command + (null == param ? "" : "[" + Utils.Bytes2Hex(param) + "]"); }
    
}
