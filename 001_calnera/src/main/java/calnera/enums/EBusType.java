package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Шины
public enum EBusType {
	_UNSUPPORTED    (0),
	DBus			(1),
	DipexBus		(1),	// Шина модулей расширения pLC1000
	RS485           (2),
	Bus5277         (3);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EBusType> ids = new HashMap<Integer, EBusType>();

	static{
		// DBus and DipexBus share id 1. The later put wins, so fromInt(1) returns DipexBus and
		// never DBus.
		for(EBusType type: values())
			ids.put(type.get_id(), type);
	}
	
	EBusType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EBusType fromInt(int l_id)  {      
	   EBusType result = ids.get(l_id);
	   if(null == result)
		   result = EBusType._UNSUPPORTED;
       return result;
	}
	
}
