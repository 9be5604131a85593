package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы управления нагрузкой
public enum EDeviceMode {
	OFF			    (0),
	MANUAL          (1),
	BUS		        (2),
	/**
	 * MANUAL_AND_BUS is the sum of MANUAL and BUS, 1 + 2 = 3.
	 */
	MANUAL_AND_BUS  (3),
	AUTO            (4),
	UNSUPPORTED     (255);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EDeviceMode> ids = new HashMap<Integer, EDeviceMode>();

	static{
		for(EDeviceMode type: values())
			ids.put(type.get_id(), type);
	}
	
	EDeviceMode(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EDeviceMode fromInt(int l_id)  {      
	   EDeviceMode result = ids.get(l_id);
	   if(null == result)
		   result = EDeviceMode.UNSUPPORTED;
       return result;
	}
	
}
