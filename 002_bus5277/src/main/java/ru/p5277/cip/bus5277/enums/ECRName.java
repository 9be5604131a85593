/*
 * Defines labelled items, each tied to an integer id, an English label and an optional Russian
 * label. A static map from id to constant, filled once when the class loads, lets fromInt turn an
 * integer back into a constant, and it returns _UNSUPPORTED for any id not listed. get_text
 * chooses the label by language, and toString always returns the English one.
 */
package ru.p5277.cip.bus5277.enums;

import calnera.enums.ELang;

import java.util.HashMap;
import java.util.Map;

public enum ECRName 
{
    /**
     * Ids 1 to 45 form the main range, and each constant passes its id, its English text and,
     * where given, its Russian text.
     */
    ADDRESS(           1, "Address",   "Адрес"),
    START_MODE(        2, "Start mode", "Режим старта"),
    CONTROL_MODE(      3, "Control mode","Режим управления"),
    SENSOR_MIN(        4, "Min sensor sensetivity", "Минимальная чуствительность сенсора"),
    SENSOR_MAX(        5, "Max sensor sensetivity", "Максимальная чуствительность сенсора"),
    TEMP_OFFSET(       6, "Temperature offset", "Смещение для температуры"),
    LEDS_MODE(         7, "Led mode", "Режим светодиода"),
    POWER_ON_PERC1(    8, "Dimmer default(.) value",   "Дефолтный(.) уровень мощности"),
    CURRENT_FACTOR(    9, "Current coefficient",   "Коэффициент тока"),
    LAST_KEY_ID(      10, "Last key identifier",   "Идентификатор последнего ключа"),
    
    KEY_ID(           11, "Key identifier", "Идентификатор ключа"),
    POWER_ON_PERC2(   12, "Dimmer default(..-) value",   "Дефолтный(.) уровень мощности"),
    
    /**
     * BUTTONS_TYPE and EPORT_MODE share id 13, and the map is filled in declaration order, so
     * EPORT_MODE replaces BUTTONS_TYPE there: fromInt(13) returns EPORT_MODE, while
     * BUTTONS_TYPE.get_id() still returns 13.
     */
    BUTTONS_TYPE(     13, "Buttons type", "Тип кнопок"),
    EPORT_MODE(       13, "Extended port mode", "Режим расширенного порта"),
    
    CHANNELS_USED(    14, "Channels used", "Используемые каналы"),
    
    CURRENT_SENSOR_MODE(15, "Current sensor mode", "Режим работы датчика тока"),
    BRIGHT(           16, "Bright", "Яркость"),
    SHOW_TIME(        17, "Show time", "Время отображения"),
    /**
     * This entry uses the two-argument constructor, so ru_text stays null and get_text(ELang.RUS)
     * falls back to the English "DS18B20 RAM".
     */
    DS18B20_RAM(      18, "DS18B20 RAM"),
    WORK_MODE(        19, "Work mode", "Режим работы"),
    TCP_PORT(         20, "TPC port", "Порт TCP"),
    SITE(             21, "Site", "Площадка"),
    
    WIFI_SETTINGS(    22, "Wi-Fi settings", "Wi-Fi настройки"),
    AP_NAME(          23, "AP name", "Имя точки доступа"),
    AP_PASSWORD(      24, "AP password", "Пароль точки доступа"),
    HOSTNAME(         25, "Host name", "Имя хоста"),
    
    CONTROLLER_SERIAL(26, "Controller serial", "Серийный код контроллера"),
    SECURITY_CODE(    27, "Security code", "Код безопасности"),
    CURRENT_GATEWAYS( 28, "Controller, current gateways", "Контроллер, существующие шлюзы"),
    SCAN_BUS(         29, "Scan bus", "Сканировать шину"),
    NEW_GATEWAYS(     30, "Controller, new gateways", "Контроллер, новые шлюзы"),
    ADD_TO_PROJECT(   31, "Add to project", "Добавить в проект"),
    
    DEVICE_ALREADY_EXIST(32, "Device already exist", "Уже существующие устройства"),
    ABSENT_INSTANCE(    33, "Absent instance for UID:", "Отсутствует библиотека для UID:"),
    ADD_NEW_DEVICES_TO_PROJECT(34, "Add new devices to project", "Добавить новые устройства в проект"),
    
    PUMP_DEFAULT_POWER(35, "Pump default power on(percents)", "Помпа, мощность по умолчанию при включении(%)"),
    LIGHT_DEFAULT_POWER(36, "Light default power on(percents)", "Свет, мощность по умолчанию при включении(%)"),
    
    ALARM_CHEKING_MODE( 37, "Alarm checking mode", "Режим проверки на аварийный сбой"),
    HEATER_THRESHOLD(38, "Maintained temperature by heater", "Поддерживаемая температура обогревателем"),
    ALARM_TEMP_DELTA( 39, "Maximum allowed temperature deviation", "Максимально допустимое отклоенение температуры"),
    ALARM_HEATING_CHECK( 40, "Checking for heater failure", "Проверка на сбой нагревателя"),
    ALARM_WATERLEAK_CHECK( 41, "Checking for water leaks", "Проверка на протечку воды"),
    ALARM_WATERLEVEL_CHECK( 42, "Check for bad water level", "Проверка на недопустимый уровень воды"),
    
    SMART_HEATER(     43, "Smart heater", "Умный обогреватель"),    
    ALARM_WATERLEAK_THRESHOLD( 44, "Water leak alarm threshold", "Порог срабатывания датчика протечки"),    
    
    AUTH_PAIRS(     45, "Authenticate pairs(login1:pswd1,login2:pswd2,...)", "Авторизационные пары(login1:pswd1,login2:pswd2,...)"),    
    
    /**
     * Trigger entries use a separate range starting at 1000, which keeps them apart from ids 1 to
     * 45.
     */
    TRIGGERS(        1000, "Triggers", "Триггеры"),
    TR_STATUS(       1001, "Status", "Состояние"),
    TR_MEASURE_TYPE( 1002, "Measure type", "Тип показания"),
    TR_CONDITION(    1003, "Condition", "Условие"),
    TR_VALUE(        1004, "Value", "Значение"),
    TR_LOCKING(      1005, "Locking", "Защёлка"),
    TR_COMMAND(      1006, "Command", "Команда"),

    /**
     * fromInt returns this constant for unknown ids, and its own id 255 also maps to it.
     */
    _UNSUPPORTED(    255, "---");

    /**
     * One lookup table is shared by all constants and read only by fromInt.
     */
    private static final Map<Integer,ECRName> ids = new HashMap<>();
    /**
     * This block runs after every constant has been built, because an enum constructor cannot
     * reach a static field like ids. When two constants share an id, the later one in declaration
     * order stays in the map.
     */
    static 
    {
        for (ECRName type : ECRName.values())
        {
            ids.put(type.get_id(), type);
        }
    }
    
    /**
     * In this single-language form ru_text keeps its null default.
     */
    private ECRName( int l_id, String l_text ) 
    {        
        id = l_id;  
        en_text = l_text;
    }
    private ECRName( int l_id, String l_en_text, String l_ru_text ) 
    {        
        id = l_id;  
        en_text = l_en_text;
        ru_text = l_ru_text;
    }
    public int get_id() { return id; }
    /**
     * The Russian text is returned only when RUS is requested and a Russian label exists. Any
     * other language, including a null argument, yields the English text.
     */
    public String get_text( ELang l_lang )
    {
        if( (ELang.RUS == l_lang) && (null != ru_text) )
            return ru_text;
        return en_text;
    }
    @Override
    public String toString() { return en_text; }    
        
    /**
     * For example, fromInt(4) returns SENSOR_MIN, and fromInt(46) finds no entry and returns
     * _UNSUPPORTED, so the result is never null.
     */
    public static ECRName fromInt( int l_id ) 
    { 
        ECRName result = ids.get( l_id ); 
        if( null == result ) result = _UNSUPPORTED;
        return result;
    }
    
    /**
     * Field initializers run before each constructor body, so the constructor arguments replace
     * these defaults.
     */
    private int    id = 0;
    private String en_text = null;
    private String ru_text = null;
}
