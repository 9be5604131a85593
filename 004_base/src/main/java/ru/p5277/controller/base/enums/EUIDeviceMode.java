package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Who may control a device: MANUAL < REMOTE < SCENARIOS
public enum EUIDeviceMode
{
    UNSUPPORTED(-1),
    MANUAL(0),
    REMOTE(1),
    SCENARIOS(2);

    private static final HashMap<Integer, EUIDeviceMode> ids = new HashMap<>();
    static
    {
        for(EUIDeviceMode mode : values())
            ids.put(mode.id, mode);
    }

    private final int id;

    EUIDeviceMode(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    // Unknown id: UNSUPPORTED, which Device.set_mode turns into MANUAL
    public static EUIDeviceMode fromInt(int l_id)
    {
        EUIDeviceMode result = ids.get(l_id);
        return null == result ? UNSUPPORTED : result;
    }
}
