package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы полей интерфейса веб-конфигуратора
public enum EConfigurationRecordType {
	DEFAULT        (0), // отображается кнопка, управляющая возможностью редактирования
	BLOCK_START    (1), // начало блока параметров (сворачиваемая вертикальная группа)
	BLOCK_END      (2), // окончание блока параметров
	HBLOCK_START   (3), // начало блока параметров (сворачиваемая горизонтальная группа)
	CBLOCK_START   (4), // начало блока параметров (невидимая группа)
	CHECK_BOX      (10),// чекбокс
	CHOICE_BOX     (11),// список
	KEYWORD        (12),// ключевое слово
	TEXTFIELD      (13),// текстовое поле (с масками и сменой типа)
	BUTTON         (14),// кнопка, для запуска вспомогательных скриптов в менеджере конфигурации
	SEPARATOR      (50);// разделитель (пустая горизонтальная строка)
	
	private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EConfigurationRecordType> ids = new HashMap<Integer, EConfigurationRecordType>();

	static{
		for(EConfigurationRecordType type: values())
			ids.put(type.get_id(), type);
	}
	
	EConfigurationRecordType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EConfigurationRecordType fromInt(int l_id)  {      
	   EConfigurationRecordType result = ids.get(l_id);
	   if(null == result)
		   return DEFAULT;
       return result;
	}
	
}
