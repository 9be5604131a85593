package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Идентификаторы типов протоколов
public enum EProtocolType {
  /**
   * The ICMP, TCP and UDP ids equal their IP protocol numbers; UDPm2 uses 18 as a local id.
   */
  ICMP        (1),
  TCP         (6),
  UDP         (17),
  UDPm2       (18), // для реализации протоколов RSI, HTTPM2
  UNSUPPORTED (255);	
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EProtocolType> ids = new HashMap<Integer, EProtocolType>();

	static{
		for(EProtocolType type: values())
			ids.put(type.get_id(), type);
	}
	
	EProtocolType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EProtocolType fromInt(int l_id)  {      
	   EProtocolType result = ids.get(l_id);
	   if(null == result)
		   result = EProtocolType.UNSUPPORTED;
       return result;
	}
	
}
