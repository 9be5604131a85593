package ru.p5277.controller.base.log;

import calnera.LogHandler;

import java.util.Collection;
import java.util.LinkedList;

import ru.p5277.controller.base.enums.ELogLevel;

// Controller's log: a level, records queued for the server while remote logging is on
public abstract class Log implements LogHandler
{
    protected volatile ELogLevel level = ELogLevel.INFO;
    protected volatile boolean remote_logging = false;

    public abstract LinkedList<LogRecord> get_records();

    public abstract void put_record(LogRecord l_record);

    public abstract void set_informed(Collection<LogRecord> l_records);

    public ELogLevel get_level()
    {
        return level;
    }

    public void set_level(ELogLevel l_level)
    {
        if(null != l_level)
            level = l_level;
    }

    public void set_remote_logging(boolean l_remote_logging)
    {
        remote_logging = l_remote_logging;
    }

    // At shutdown: nothing more is queued for the server, the console is flushed
    public void finish()
    {
        remote_logging = false;
        System.out.flush();
    }
}
