/*
 * Maps numeric keyword codes to enum constants through a static lookup table that is filled once
 * when the class is initialized, and fromInt falls back to _UNSUPPORTED.
 */
package c5277_configuration;

import java.util.HashMap;
import java.util.Map;

public enum EKeyword
{
    DEVICE_UID          (0x01),
    DEVICE_BUS_ADDR     (0x02),
    DEVICE_MEASURE      (0x03),
    DEVICE_COMMAND      (0x04),
    DEVICE_CHANNEL      (0x05),
    DEVICE_TYPE         (0x06),

    LOCATIONS           (0x10),
    PLACES              (0x11),

    _UNSUPPORTED        (0xFF);

    // Data -------------------------------
    private static final Map<Integer, EKeyword> ids = new HashMap<>();
    private int id;

    // Ctor's -----------------------------
    static {
        // Runs after all constants are built, so every code is registered, 0xFF included.
        for (EKeyword ek : values())
            ids.put(ek.get_id(), ek);
    }

    EKeyword (int l_id)
    {
        this.id = l_id;
    }

    // F(x)'s -----------------------------
    public int get_id ()
    {
        return this.id;
    }

    // F-tors -----------------------------------------
    public static EKeyword fromInt (int l_id)
    {
        EKeyword result = ids.get(l_id);
        // For example, fromInt(0x07) finds no entry and returns _UNSUPPORTED instead of null.
        return (null == result) ? _UNSUPPORTED : result;
    }
}
