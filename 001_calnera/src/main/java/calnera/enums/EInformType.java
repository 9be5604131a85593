package calnera.enums;

import java.util.HashMap;
import java.util.Map;

public enum EInformType {
	_UNSUPPORTED ("?"),
	AUDIO        ("A"),
	PUSH         ("P"),
	EMAIL        ("E"),
	SMS          ("S"),
	IM           ("T");
	
	private String letter;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<String, EInformType> ids = new HashMap<String, EInformType>();

	static{
		for(EInformType type: values())
			ids.put(type.get_letter(), type);
	}
	
	EInformType(String l_letter){
		letter = l_letter;
	}
	
	public String get_letter(){return letter;}
	
	// Поиск значения Enum по идентификатору
	public final static EInformType fromInt(int l_id)  {      
		// The int is cast to char, keeping its low 16 bits, and looked up as a one-letter string:
		// 65 ('A') gives AUDIO. Lowercase letters give _UNSUPPORTED.
		EInformType result = ids.get(String.valueOf((char) l_id));
	   if(null == result)
		   result = _UNSUPPORTED;
       return result;
	}
	
}
