package calnera.enums;

import java.util.HashMap;
import java.util.Map;

public enum EInterfaceType	{
	UNSUPPORTED     (0),
	RS485           (1),
	RS232           (2),
	WIFI            (3),
	TCP_IP           (4),
	BLUETOOTH       (5),
	I2C             (6),
	ONE_WIRE        (7),
	TTL_GPIO        (8),
	USB             (9),
	DBUS            (10),
	DIPEX_BUS       (10),   // Enum для pLC1000 возвращает DIPEX_BUS
	GSM_GPRS        (11),
	UART            (12),
	EXTENDED_SLOT   (13),   // Шина SPI, используется для взаимодействия с радиомодулями и другими модулями.
	UDP_IP          (14),
	BUS5277         (15),
	SERVER_BRIDGE   (16);
	
	
	private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EInterfaceType> ids = new HashMap<Integer, EInterfaceType>();

	// Инициализация мапа элементами ENUM
	static{
	  // With duplicate ids the constant declared last wins. That is why 10 maps to DIPEX_BUS, and
	  // fromInt never returns DBUS.
	  for(EInterfaceType type: values()){
	     ids.put(type.get_id(), type);
	  }
	}

	EInterfaceType(int l_id){
		id = l_id;
	}

	// Геттер идетнификатора
	public int get_id(){return id;}

	// Поиск значения Enum по идентификатору
	public final static EInterfaceType fromInt(int l_id)  {      
	   EInterfaceType result = ids.get(l_id);
	   if(null == result)
		   result = EInterfaceType.UNSUPPORTED;
	   return result;
	}
	
}
