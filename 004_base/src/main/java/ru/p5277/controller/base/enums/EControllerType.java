/*
 * Maps the TYPE_ID of a project's controller to a model constant through a table filled from
 * values() at class load. An id with no constant gives UNSUPPORTED (-1). Interrogator treats
 * BY_CLIENT (10) differently: its devices' measures go to a handler instead of the communicator.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Controller models (TYPE_ID of the project's controller)
public enum EControllerType
{
    UNSUPPORTED(-1),
    RELEASED(0),
    PC(1),
    CLOUD(2),
    ORANGEPI_ZERO(3),
    ORANGEPI_PC(4),
    ORANGEPI_PC_PLUS(5),
    NANOPI_NEO(6),
    NANOPI_DUO(7),
    RASPBERRY_PI_V2(8),
    MOBILE_DEVICE(9),
    BY_CLIENT(10);

    private static final HashMap<Integer, EControllerType> ids = new HashMap<>();
    static
    {
        for(EControllerType type : values())
            ids.put(type.id, type);
    }

    private final int id;

    EControllerType(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    public static EControllerType fromInt(int l_id)
    {
        EControllerType result = ids.get(l_id);
        return null == result ? UNSUPPORTED : result;
    }
}
