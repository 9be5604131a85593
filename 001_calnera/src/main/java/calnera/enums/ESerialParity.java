package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Тип четности в serial-канале
public enum ESerialParity {
	/**
	 * Each parity has an id and a one-letter code, e.g. EVEN is 2 and "E".
	 */
	DISABLED		(0,"N"),
	RESERVED        (1,"R"),
    EVEN            (2,"E"),
	ODD             (3,"O"),
	UNSUPPORTED     (255,"x");
	
    private int id;
    private String letter;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, ESerialParity> ids = new HashMap<Integer, ESerialParity>();

	static{
		// Only ids are indexed. There is no lookup by letter, so parsing "E" needs a scan of
		// values().
		for(ESerialParity type: values())
			ids.put(type.get_id(), type);
	}
	
	ESerialParity(int l_id, String l_letter){
		id = l_id;
		letter = l_letter;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static ESerialParity fromInt(int l_id)  {      
	   ESerialParity result = ids.get(l_id);
	   if(null == result)
		   result = ESerialParity.UNSUPPORTED;
       return result;
	}
	
	public String get_letter(){return letter;}
	
}
