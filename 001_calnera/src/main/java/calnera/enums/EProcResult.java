package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы результатов выполнения функции
public enum EProcResult {
	OK			    (0),
	BAD_CONNECTION  (1),
	INVALID_DATA    (2),
	FAULT           (3),
	PARTIAL         (4),
	IN_ORDER        (5),
	REJECTED        (6),
	SENSELESS       (7),
	TIMEOUT         (8),
	ASYNC_WAIT      (9),
	BUSY            (10),
	/**
	 * 65535 (0xFFFF) lies well outside the 0..10 result range.
	 */
	UNSUPPORTED     (65535);

    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EProcResult> ids = new HashMap<Integer, EProcResult>();

	static{
		for(EProcResult type: values())
			ids.put(type.get_id(), type);
	}
	
	EProcResult(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EProcResult fromInt(int l_id)  {      
	   EProcResult result = ids.get(l_id);
	   if(null == result)
		   result = EProcResult.UNSUPPORTED;
       return result;
	}
	
}
