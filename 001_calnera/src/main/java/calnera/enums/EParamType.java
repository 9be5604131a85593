package calnera.enums;

import java.util.HashMap;
import java.util.Map;

// Типы параметров, задаваемых для настройки транспорта
// Идентификаторы имитируют данные из TPropertiesHead
public enum EParamType {
	BUS_ADDR                  (1), // Сетевой номер устройства
	SERIAL_PORT_NAME          (2), // Номер или наименование serial-порта [COM1] для /dev/ttyS0, /dev/ttyUSB0, [IP:Port] для сокета
	SERIAL_BAUDRATE           (3), // Выбор скорости обмена в serial-канале
	SERIAL_DATABIT_QNT        (4), // Выбор количества информационных бит в serial-канале
	SERIAL_STOPBIT_QNT        (5), // Выбор количества стоповых бит в serial-канале
	SERIAL_PARITY             (6), // Выбор бита четности в serial-канале
	UID                       (7), // Уникальный идентификатор
	PASSWORD                  (8), // Пароль для аутентификации
	BUS_TYPE                  (9), // Выбор шины для общения с модулем или интерфейса
    MEASURE_NAME              (10), // Имена измеряемых величин через ;
    PORT_MODE                 (11), // Коды режимов портов, через запятую
    COLOR                     (12), // Цвет
    MSISDN                    (13), // Номер телефона в чистом виде
    /////////////////////////////////////////
    IP_ADDR                   (14), // IP-адрес
    NET_PORT                  (15), // сетевой порт
    TIMEOUT                   (16), // Таймаут ожидания ответа
    LOCATION                  (17), // Локация терминала	
    PERIOD                    (18), // Период опроса данных в минутах
    CURRENT_TRANS_RATIO       (19), // Коэффициент трансформации тока
    VOLTAGE_TRANS_RATIO       (20), // Коэффициент трансформации напряжения
    VIA_PACKETS_DELAY         (30), // таймаут между пакетами при передаче, [мс]
    BEFORE_CONNECT_DELAY      (31), // задержка между этапами подключения, [мс]
    AFTER_CONNECT_DELAY       (32), // задержка после подключения, [мс]
    MEASURE_SUBNAMES          (33), // существующие суб-каналы измерения через ;
    /////////////////////////////////////////
    PNP_MODE                  (38), // опрос на плаг-н-плей
    EXTRASCAN_MODE            (39), // расширенный опрос
    PNP_ACTIVATION            (40), // активация устройства в плаг-н-плей
    SUBTYPE                   (41), // подтип устройства
    HIDDEN                    (42), // "устройство скрыто" - выставляется вместе с астивацией, означает скрытие во фронтенде
    GPIO_PIN                  (43), // номер gpio пина, на котором установлено устройство.
    ATTRIBUTE                 (44), // атрибут устройства, его тип уточняется в описании устройства по атрибутам
    ADD_MEASURE               (45), // добавленные пользователем измерения (через ";")
    /////////////////////////////////////////
    SSID                      (47), // Service Set Identifier (индентификатор сети)
    BROADCAST                 (48), // Broadcast SSID
    PROVIDE_NETWORK_SETTINGS  (49), // передавать текущие настройки сети в ссылке для обвязок (сервис cloudapi)
    NETWORK_SCANNING          (50), // признак опроса сетевого устройства
    TOKEN                     (51), // токен
    MAC_ADDRESS               (52), // mac-адрес
    EXT_POWER                 (53), // внешнее пинансирование
    TIME_TO_WAIT              (54), // время для ожидания (miliseconds)   
    HOST                      (55), // Наименование сервера
    /////////////////////////////////////////
    CUSTOM_TYPE               (56), // тип измерения кастомного устройства
    CUSTOM_PARAM              (57), // параметр, задаваемый для кастомного измерения
    CUSTOM_VAR_TYPE           (58), // тип переменной измерения
    _CUSTOM_UNIT_TYPE         (59), // тип размерности
    /////////////////////////////////////////
    LOGIN                     (60), // параметр логина (имени пользователя)
    SSH_PORT                  (61), // SSH-порт
    PATH                      (62);		// путь в виде строки
	
    private int id;
	
	// Мап содержит все элементы Enum. Понадобится для прямого преобразования в Enum
	// когда известно только значение свойства (вернёт объект)
	private final static Map<Integer, EParamType> ids = new HashMap<Integer, EParamType>();

	static{
		for(EParamType type: values())
			ids.put(type.get_id(), type);
	}
	
	EParamType(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
	// Поиск значения Enum по идентификатору
	public final static EParamType from_id(int l_id)  {      
	   return ids.get(l_id);
	}
	
}
