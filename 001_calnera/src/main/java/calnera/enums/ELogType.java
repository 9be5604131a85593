package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы сообщений в журнале событий терминала
public enum ELogType {
	/**
	 * Ids run from 5 down to 0 in declaration order. DISABLE is 0, and -1 is kept for unknown.
	 */
	PNC         (5),
	DBG         (4),
	INF         (3),
	WRN         (2),
	ERR         (1),
	DISABLE     (0),
	UNSUPPORTED (-1);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, ELogType> ids = new HashMap<Integer, ELogType>();

	static{
		for(ELogType type: values())
			ids.put(type.get_id(), type);
	}
	
	ELogType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static ELogType fromInt(int l_id)  {      
	   ELogType result = ids.get(l_id);
	   if(null == result)
		   result = ELogType.UNSUPPORTED;
       return result;
	}
	
}
