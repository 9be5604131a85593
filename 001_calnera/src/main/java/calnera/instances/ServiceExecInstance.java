/*
 * Abstract service instance whose subclasses run a task for a given UID over configuration
 * records, with an id, a language and a progress handler.
 */
package calnera.instances;

import c5277_configuration.ConfigurationRecord;

import calnera.LogHandler;
import calnera.enums.ELang;
import calnera.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceExecInstance extends ServiceInstance
{
    public ServiceExecInstance(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    public abstract EProcResult exec(String l_uid, HashMap <Integer, ConfigurationRecord> l_records, Integer l_id, ELang l_lang, Instance.ProgressHandler l_ph);
}
