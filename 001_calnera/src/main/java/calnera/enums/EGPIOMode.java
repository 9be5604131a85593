package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Тип режим работы ножки GPIO
public enum EGPIOMode {
	IN_FREE       (0),
	IN_VCC        (1),
	IN_GND		  (2),
	OUT_GND       (3),
	OUT_VCC       (4),
	/**
	 * Ids 0..4 are real modes; 255 stands for everything else.
	 */
	UNSUPPORTED   (255);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EGPIOMode> ids = new HashMap<Integer, EGPIOMode>();

	static{
		for(EGPIOMode type: values())
			ids.put(type.get_id(), type);
	}
	
	EGPIOMode(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EGPIOMode fromInt(int l_id)  {      
	   EGPIOMode result = ids.get(l_id);
	   if(null == result)
		   result = EGPIOMode.UNSUPPORTED;
       return result;
	}
	
}
