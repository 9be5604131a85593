/*
 * Device flag constants carry integer ids, and a map filled once from values() lets fromInt turn
 * an id back into its constant.
 */
package ru.p5277.cip.bus5277.enums;

import java.util.HashMap;
import java.util.Map;

public enum EDeviceFlag 
{
    HISTORY( 0 );

    private static final Map<Integer,EDeviceFlag> ids = new HashMap<>();
    static 
    {
        for (EDeviceFlag type : EDeviceFlag.values())
        {
            ids.put(type.get_id(), type);
        }
    }
    private EDeviceFlag( int l_id ) 
    {        
        id = l_id;
    }
    public int get_id() { return id; }
    /**
     * Returns null for any id no constant holds, such as 1.
     */
    public static EDeviceFlag fromInt( int l_id ) { return ids.get( l_id ); }
        
    private int id = 0;
}
