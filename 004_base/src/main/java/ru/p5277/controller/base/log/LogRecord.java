/*
 * Holds one log entry and renders it in two ways: get_wobjs gives timestamp, type id, tag and
 * message as wire fields, and toString gives a console line in the default time zone.
 */
package ru.p5277.controller.base.log;

import calnera.Utils;
import calnera.enums.ELogType;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// One log line; an element of the server's LOG array
public class LogRecord
{
    private final long timestamp;
    private final ELogType type;
    private final String tag;
    private final String message;

    public LogRecord(long l_timestamp, ELogType l_type, String l_tag, Object l_message)
    {
        timestamp = l_timestamp;
        type = l_type;
        // A null tag becomes empty, so toString can test isEmpty and drop the bracketed tag part.
        tag = null == l_tag ? "" : l_tag;
        // Exceptions are stored as their stack trace text; any other message, null included, goes
        // through String.valueOf, so null becomes the text null.
        message = (l_message instanceof Exception) ? Utils.exception_stacktrace((Exception)l_message) : String.valueOf(l_message);
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        result.add(new wString(wDict.NAME, tag));
        result.add(new wString(wDict.VALUE, message));
        return result;
    }

    @Override
    public String toString()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timestamp)) + " " + type + " " + (tag.isEmpty() ? "" : "[" + tag + "] ") + message;
    }
}
