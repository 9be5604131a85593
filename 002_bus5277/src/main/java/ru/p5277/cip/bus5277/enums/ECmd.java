/*
 * Maps command codes 0 to 13 to named constants, using a static map built when the class loads so
 * that fromInt can turn an integer back into a constant. Any code not listed, such as 14, comes
 * back as _UNSUPPORTED (127) rather than null.
 */
package ru.p5277.cip.bus5277.enums;

import java.util.HashMap;
import java.util.Map;

public enum ECmd 
{
    CANCEL(           0), 
    TURN_ON(          1), 
    TURN_OFF(         2), 
    SWITCH(           3), 
    INC_POWER(        4), 
    DEC_POWER(        5), 
    SET_POWER(        6), 
    SET_MODE(         7), 
    EXECUTE(          8), 
    SET_VALUE(        9), 
    SET_TIMER(       10), 
    SET_POWER_SLOW(  11), 
    ACTIVATE(        12), 
    DEACTIVATE(      13), 
    _UNSUPPORTED(   127);

    private static final Map<Integer,ECmd> ids = new HashMap<>();
    /**
     * This block runs once all constants exist and registers each one under its id.
     */
    static 
    {
        for (ECmd type : ECmd.values())
        {
            ids.put(type.get_id(), type);
        }
    }
    private ECmd( int l_id ) 
    {        
        id = l_id;
    }
    public int get_id() { return id; }
    public static ECmd fromInt( int l_id ) 
    { 
        ECmd result = ids.get( l_id );
        if( null == result )
        {
            result = _UNSUPPORTED;
        }
        return result;
    }
    
    private int id = 0;
}
