/*
 * Maps the DEVICE_ID of the built-in devices to constants: 1 for the scenario launcher and 2 for
 * the blocker. Any other id, 0 included, gives UNSUPPORTED.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Built-in devices of vendor 0 (DEVICE_ID)
public enum EDeviceType
{
    UNSUPPORTED(-1),
    SCENARIO_LAUNCHER(1),
    SCENARIO_BLOCKER(2);

    private static final HashMap<Integer, EDeviceType> ids = new HashMap<>();
    static
    {
        for(EDeviceType type : values())
            ids.put(type.id, type);
    }

    private final int id;

    EDeviceType(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    public static EDeviceType fromInt(int l_id)
    {
        EDeviceType result = ids.get(l_id);
        return null == result ? UNSUPPORTED : result;
    }
}
