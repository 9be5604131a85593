package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Тип инициатора выполнения команды
public enum ECommandSource {
	CLIENT	        (0x01),
	SCENARIO        (0x02),
	DEVICE		    (0x03),
	SCHEDULE        (0x04),
	TIMER           (0x05),	// Установленный в драйвере таймер
	PHRASE_ENGINE   (0x06),
	/**
	 * Device sub-sources keep DEVICE's low nibble 3 and add a high nibble: 0x13, 0x23, 0x33, 0x43.
	 */
	DEVICE_MANUAL   (0x13), // сработала кнопка СРМ
	DEVICE_BUS      (0x23),
	DEVICE_TIMER    (0x33), // устройство сообщило о сработавшем таймере.
	DEVICE_TRIGGER  (0x43), // Зафиксирована подача внешнего питания.
	/**
	 * Each error variant is its sub-source plus 0x80, e.g. 0x13 + 0x80 = 0x93.
	 */
	DEVICE_MANUAL_ERR   (0x93),
	DEVICE_BUS_ERR      (0xA3),
	DEVICE_TIMER_ERR    (0xB3),
	DEVICE_TRIGGER_ERR  (0xC3),
	UNSUPPORTED     (-1);
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, ECommandSource> ids = new HashMap<Integer, ECommandSource>();

	static{
		for(ECommandSource type: values())
			ids.put(type.get_id(), type);
	}
	
	ECommandSource(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static ECommandSource fromInt(int l_id)  {      
	   ECommandSource result = ids.get(l_id);
	   if(null == result)
		   result = ECommandSource.UNSUPPORTED;
       return result;
	}
	
}
