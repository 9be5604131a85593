/*
 * Names response codes from 128 (OK) to 141 (OUT_OF_RANGE), with _UNSUPPORTED at 0xff. fromInt
 * looks codes up in a map filled once when the class loads and returns _UNSUPPORTED for anything
 * not listed, including 0 to 127, so callers never receive null.
 */
package ru.p5277.cip.bus5277.enums;

import java.util.HashMap;
import java.util.Map;

public enum EResp 
{
    OK(                128),
    NO_ANSWER(         129),
    INVALID_PACKET(    130),
    ILLEGAL_FUNCTION(  131),
    ILLEGAL_DATA_ADDR( 132),
    INVALIDATE(        133),
    REJECT(            134),
    NO_DATA(           135),
    RELAY_LOCK(        136),
    ILLEGAL_CHANNEL(   137),
    ILLEGAL_COMMAND(   138),
    BLDR_MODE(         139),
    UNSUPPORTED(       140),
    OUT_OF_RANGE(      141),
    _UNSUPPORTED(      0xff);

    private static final Map<Integer,EResp> ids = new HashMap<>();
    static 
    {
        for (EResp type : EResp.values())
        {
            ids.put(type.get_id(), type);
        }
    }
    private EResp( int l_id ) 
    {        
        id = l_id;
    }
    public int get_id() { return id; }
    public static EResp fromInt( int l_id ) 
    { 
        EResp result = ids.get( l_id );
        if( null == result )
        {
            result = _UNSUPPORTED;
        }
        return result;
    }
    
    private int id = 0;
}
