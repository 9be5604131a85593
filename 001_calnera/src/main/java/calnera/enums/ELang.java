package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы языков
public enum ELang {
	ENG (1),  
	RUS (2);  
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, ELang> ids = new HashMap<Integer, ELang>();

	static{
		for(ELang type: values())
			ids.put(type.get_id(), type);
	}
	
	ELang(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static ELang fromInt(int l_id)  {      
	   ELang result = ids.get(l_id);
	   if(null == result)
		   result = ELang.ENG;
       return result;
	}
	
}
