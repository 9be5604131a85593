package calnera.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids are not in declaration order (4 and 5 come last), so store or send get_id(), never
 * ordinal().
 */
public enum EActionEventType {
	_UNSUPPORTED        (0),
	BUTTON1_CLICK		(1),
	BUTTON2_CLICK		(2),
	BUTTON3_CLICK		(3),
	BUTTON1_DBLCLICK	(6),
	BUTTON2_DBLCLICK	(7),
	BUTTON3_DBLCLICK	(8),
	ACCESS_GRANTED      (4),
	ACCESS_REJECTED     (5);
	
	private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EActionEventType> ids = new HashMap<Integer, EActionEventType>();

	static{
		// Filled here because enum constructors run before static fields are initialized and
		// cannot put into ids themselves.
		for(EActionEventType type: values())
			ids.put(type.get_id(), type);
	}
	
	EActionEventType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EActionEventType fromInt(int l_id)  {      
	   EActionEventType result = ids.get(l_id);
	   if(null == result)
		   result = EActionEventType._UNSUPPORTED;
       return result;
	}
	
}
