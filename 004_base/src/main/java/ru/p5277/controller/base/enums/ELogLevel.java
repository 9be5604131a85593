package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Log level, the scale of calnera.ELogType (5 - panic, the most verbose)
public enum ELogLevel
{
    DISABLE(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    PANIC(5);

    private static final HashMap<Integer, ELogLevel> ids = new HashMap<>();
    static
    {
        for(ELogLevel level : values())
            ids.put(level.id, level);
    }

    private final int id;

    ELogLevel(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    // Out of range: the nearest end of the scale
    public static ELogLevel fromInt(int l_id)
    {
        ELogLevel result = ids.get(l_id);
        return null != result ? result : (l_id < 0 ? DISABLE : PANIC);
    }
}
