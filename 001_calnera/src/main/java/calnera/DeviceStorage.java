/*
 * Interface for a device's named string variables stored locally, offering write, append, read and
 * poll by name.
 */
package calnera;

//  Локальное хранилище данных поддержки работы устройства
public interface DeviceStorage {
    String VARS_PATH = "vars";
    String VARS_EXT = ".var";

    void writeVar(String l_name, String l_value);

    void appendVar(String l_name, String l_value);

    String readVar(String l_name);

    String pollVar(String l_name);
}
