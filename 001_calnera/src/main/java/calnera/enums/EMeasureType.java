/*
 * Maps numeric measurement codes to named measurement kinds, each bound to an EVarType that says
 * how its value is typed. A static map, filled from values() when the class loads, lets fromInt
 * turn a code back into a constant, and get_var_type then gives the value type for that code.
 * Codes missing from the map resolve to UNSUPPORTED rather than null.
 */
package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы измеряемых значений
public enum EMeasureType {
	/**
	 * Code 0 is also the constant fromInt returns for any code not listed, such as 1 through 99 or
	 * anything above 157.
	 */
	UNSUPPORTED             ( 0, EVarType.UNSUPPORTED),
	TEMPERATURE             (100, EVarType.FLOAT),
	RELATIVE_HUMIDITY       (101, EVarType.FLOAT),
	ADC_RAW_VALUE           (102, EVarType.INTEGER),
	CURRENT                 (103, EVarType.FLOAT),
    CNTR_PORT               (104, EVarType.INTEGER),
	DATA_PORT               (105, EVarType.BOOLEAN),
    BRIGHT                  (106, EVarType.INTEGER),
    EVENT_TIMESTAMP         (107, EVarType.TIMESTAMP),
    DATAPACKET              (108, EVarType.HEXBYTES),
	UNLOCK_TIMESTAMP        (109, EVarType.TIMESTAMP),
	LOCK_TIMESTAMP          (110, EVarType.TIMESTAMP),
	PWM_VALUE               (111, EVarType.INTEGER),
	IS_ALARM                (112, EVarType.BOOLEAN),
	CONDUCTIVITY            (113, EVarType.INTEGER),
	CONCENTRATION           (114, EVarType.INTEGER),
	PREHEATING              (115, EVarType.BOOLEAN),
	TIME_DELTA              (116, EVarType.INTEGER),
	FREQUENCY               (117, EVarType.FLOAT),
	POWER_TOTTAL            (118, EVarType.LONG),
	POWER_S                 (119, EVarType.FLOAT),
	POWER_P                 (120, EVarType.FLOAT),
	POWER_Q                 (121, EVarType.FLOAT),
	LATITUDE                (122, EVarType.DOUBLE),
	LONGITUDE				(123, EVarType.DOUBLE),
	ALTITUDE				(124, EVarType.FLOAT),
	SPEED					(125, EVarType.FLOAT),
	COURSE					(126, EVarType.FLOAT),
	MSISDN					(127, EVarType.LONG),
	IMSI					(128, EVarType.LONG),
	IMEI					(129, EVarType.LONG),
	TCP_PORT                (130, EVarType.INTEGER),
	DATA_SIZE				(131, EVarType.LONG),
	MODE					(132, EVarType.STRING),
	GPS_SATELLITES_IN_VIEW  (133, EVarType.INTEGER),
	GLONASS_SATELLITES_IN_VIEW(134, EVarType.INTEGER),
	SATELLITES_IN_USED      (135, EVarType.INTEGER),
	PERIOD			        (136, EVarType.LONG),
	SERIAL_NUMBER			(137, EVarType.STRING),
	SOFTWARE_VERSION		(138, EVarType.STRING),
	DATE			        (139, EVarType.DATE),
	TIME			        (140, EVarType.TIME),
	DATETIME			    (141, EVarType.TIMESTAMP),
	ID			            (142, EVarType.STRING),
	RECORDS_QNT             (143, EVarType.INTEGER),
	
	POTENTIAL_OF_HYDROGEN   (144, EVarType.FLOAT),
	SALINITY                (145, EVarType.FLOAT),
	DISOLVED_OXYGEN         (146, EVarType.FLOAT),
	OXIDATION_REDUCTION_POTENTIAL(147, EVarType.FLOAT),
	SPECIFIC_GRAVITY        (148, EVarType.FLOAT),
	PRESSURE                (149, EVarType.FLOAT),
	
	IP_ADDRESS              (150, EVarType.STRING),
	VOLTAGE                 (151, EVarType.FLOAT),
	FLOW_RATE               (152, EVarType.FLOAT),
	BATTERY_LEVEL           (153, EVarType.INTEGER), 
	CUSTOM                  (154, EVarType.STRING),
	EPORT_MODE              (155, EVarType.INTEGER), // целочисленный код допустимого на единовиайной ножке режима работы 
	STATUS_REPORT           (156, EVarType.STRING),
	LOGIN                   (157, EVarType.STRING);

    private int id;
	/**
	 * The field initializer runs before each constructor body, so the one-argument constructor
	 * leaves UNSUPPORTED here while the two-argument one overwrites it.
	 */
	private EVarType var_type = EVarType.UNSUPPORTED;
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EMeasureType> ids = new HashMap<Integer, EMeasureType>();

	static{
		// All constants are fully built before this static block runs, so every id is present; if
		// two constants shared an id, the later one in declaration order would replace the earlier
		// one in the map.
		for(EMeasureType type: values())
			ids.put(type.get_id(), type);
	}
	
	EMeasureType(int l_id){
		id = l_id;
	}
	
	EMeasureType(int l_id, EVarType l_var_type){
		id = l_id;
		var_type = l_var_type;
	}
	
	public int get_id(){return id;}
	
	/**
	 * Returns the type bound at declaration, for example DOUBLE for LATITUDE and HEXBYTES for
	 * DATAPACKET.
	 */
	public EVarType get_var_type(){return var_type;}
	
	// Поиск значения Enum по идентификатору
	public final static EMeasureType fromInt(int l_id)  {      
	   // For example, fromInt(118) finds POWER_TOTTAL, whose var type is LONG, while fromInt(99)
	   // finds nothing and falls through to UNSUPPORTED.
	   EMeasureType result = ids.get(l_id);
	   if(null == result)
		   result = EMeasureType.UNSUPPORTED;
       return result;
	}
	
	
	
}
