/*
 * Callback that receives a log type, message text and an attached data object.
 */
package calnera;

import calnera.enums.ELogType;

public interface LogHandler {
    void log(ELogType l_type, String l_message, Object l_data);
}
