package calnera.enums;

import java.util.HashMap;
import java.util.Map;

public enum EMeasureCustomType {
	/**
	 * No unsupported constant exists, so DISABLED doubles as the fallback.
	 */
	DISABLED      (0),
	CMD_SHELL     (1),
	SNMP          (2),
	PING          (3),
	TELNET        (4);
	
	private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EMeasureCustomType> ids = new HashMap<Integer, EMeasureCustomType>();

	// Инициализация мапа элементами ENUM
	static{
	  for(EMeasureCustomType type: values()){
	     ids.put(type.get_id(), type);
	  }
	}

	EMeasureCustomType(int l_id){
		id = l_id;
	}

	// Геттер идетнификатора
	public int get_id(){return id;}

	// Поиск значения Enum по идентификатору
	public final static EMeasureCustomType fromInt(int l_id)  {      
	   EMeasureCustomType result = ids.get(l_id);
	   if(null == result)
		   result = EMeasureCustomType.DISABLED;
	   return result;
	}
}
