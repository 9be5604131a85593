package calnera.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids 0..13 are contiguous and UNSUPPORTED sits at 255, so 0 means CANCEL, not an unset command.
 */
public enum ECommandType {
	CANCEL	        (0),
	TURN_ON         (1),
	TURN_OFF		(2),
	SWITCH          (3),
	INC_POWER       (4),
	DEC_POWER       (5),
	SET_POWER       (6),
    SET_MODE        (7),
    EXECUTE         (8),
    SET_VALUE       (9),
    SET_TIMER       (10),
    SET_POWER_SLOW  (11),
    ENABLE          (12), // включить в автоматическом режиме
    DISABLE         (13), // отключить в автоматическом режиме
	UNSUPPORTED     (255);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, ECommandType> ids = new HashMap<Integer, ECommandType>();

	static{
		for(ECommandType type: values())
			ids.put(type.get_id(), type);
	}
	
	ECommandType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static ECommandType fromInt(int l_id)  {      
	   ECommandType result = ids.get(l_id);
	   if(null == result)
		   result = ECommandType.UNSUPPORTED;
       return result;
	}
	
}
