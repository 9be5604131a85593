package calnera.enums;

import java.util.HashMap;
import java.util.Map;

public enum EInterrogatePeriod  {
    BY_LOCATION(0,0),
    PER_MINUTE(1, 60000),
    PER_5_MINUTE(2, 5 * 60000),
    PER_10_MINUTE(3, 10 * 60000),
    PER_15_MINUTE(4, 15 * 60000),
    PER_HALF_HOUR(5, 30 * 60000),
    PER_HOUR(6, 60 * 60000),
    PER_3_HOURS(7, 3 * 60 * 60000),
    PER_6_HOUR(8, 6 * 60 * 60000),
    PER_12_HOUR(9, 12 * 60 * 60000),
    PER_DAY(10, 24 * 60 * 60000);	
	
	private int id;
	private long period;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EInterrogatePeriod> ids = new HashMap<Integer, EInterrogatePeriod>();

	// Инициализация мапа элементами ENUM
	static{
	  for(EInterrogatePeriod type: values()){
	     ids.put(type.get_id(), type);
	  }
	}

	EInterrogatePeriod(int l_id){
		id = l_id;
		period = 0;
	}

	EInterrogatePeriod(int l_id, long l_period){
		id = l_id;
		period = l_period;
	}
	
	// Геттер идетнификатора
	public int get_id(){return id;}
	// Геттер периода в милисекундах
	public long get_period(){return period;}	

	// Поиск значения Enum по идентификатору
	public final static EInterrogatePeriod fromInt(int l_id)  {      
	  return ids.get(l_id);
	}
}
