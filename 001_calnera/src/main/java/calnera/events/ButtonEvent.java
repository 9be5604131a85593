/*
 * Log event for a button: the base event fields plus the button number and an integer code.
 */
package calnera.events;

public class ButtonEvent extends Event
{
    private int button_num;
    private int code;

    public ButtonEvent (int l_record_id, long l_timestamp, int l_button_num, int l_code, boolean l_is_overflow)
    {
        super(l_record_id, l_timestamp, l_is_overflow);

        button_num = l_button_num;
        code = l_code;
    }

    public int get_button_num()
    {
        return button_num;
    }

    public int get_code()
    {
        return code;
    }

    public String toString()
    {
        // Code prints as at least two upper-case hex digits, so code 10 shows as 0x0A.
        return super.toString() + ", bnum:" + Integer.toString(button_num) + ", code:0x" + String.format("%02X", code);
    }
}
