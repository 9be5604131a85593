package ru.p5277.controller.base.enums;

// Controller's own measures of a datashot (below calnera.EMeasureType ids)
public enum EIntMeasureType
{
    SHOT_TIMESTAMP(1),
    NETWORK_STATUS(2),
    MODE(3);

    private final int id;

    EIntMeasureType(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }
}
