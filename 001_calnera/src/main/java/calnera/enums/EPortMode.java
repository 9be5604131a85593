package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы режимов измеряемых портов
public enum EPortMode {
	DISABLED  (0),
	IN_GND    (1),
	IN_VCC    (2),
	ADC       (3),
    OUT		  (4),
    PWM       (5);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EPortMode> ids = new HashMap<Integer, EPortMode>();

	static{
		for(EPortMode type: values())
			ids.put(type.get_id(), type);
	}
	
	EPortMode(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EPortMode from_id(int l_id)  {      
	   EPortMode result = ids.get(l_id);
	   if(null == result)
		   return EPortMode.DISABLED;
       return result;
	}
	
}
