/*
 * Names history record types 0 to 5 and resolves an integer type through a map built at class
 * load. For example, fromInt(5) returns EVENT_BD, while 6 or any negative value falls back to
 * _UNSUPPORTED.
 */
package ru.p5277.cip.bus5277.enums;

import java.util.HashMap;
import java.util.Map;

public enum EHistoryType 
{
    CMD(       0),
    BUTTON(    1),
    ARCH(      2),
    EVENT(     3),
    START(     4),
    EVENT_BD(  5),
    _UNSUPPORTED(127);
    
    private static final Map<Integer,EHistoryType> ids = new HashMap<>();
    static 
    {
        for (EHistoryType type : EHistoryType.values())
        {
            ids.put(type.get_id(), type);
        }
    }
    private EHistoryType( int l_id ) 
    {        
        id = l_id;
    }
    public int get_id() { return id; }
    public static EHistoryType fromInt( int l_id ) 
    { 
        EHistoryType result = ids.get( l_id );
        if( null == result )
        {
            result = _UNSUPPORTED;
        }
        return result;
    }
    
    private int id = 0;    
}
