/*
 * Base of the instance hierarchy: holds the logger, identity strings, parameters, interface and an
 * enabled flag, and derives the clock, name, vendor id and type id. Optional operations such as
 * discovery, configuration, firmware update and resets report UNSUPPORTED unless a subclass
 * overrides them, while info, exec and inquire must be implemented. Logging goes through the
 * LogHandler, tagged with the simple class name.
 */
package calnera.instances;

import c5277_configuration.ConfigurationRecord;

import calnera.DeviceInfo;
import calnera.LogHandler;
import calnera.enums.ECommandType;
import calnera.enums.ELang;
import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.interfaces.Interface;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Instance
{
    public final static String SCRIPTS_DIR = "scripts";

    protected final LogHandler lh;
    protected String uid = "";
    protected final String name;
    protected String version = "";
    protected String fw_version = "";
    protected HashMap<Integer, String> params = new HashMap<Integer, String>();
    protected Interface iface = null;
    /**
     * disable clears this under its own monitor and wakes any threads waiting on it.
     */
    protected final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Alias for this instance that subclasses pass on, as in BridgeServiceInstance.receive.
     */
    protected final Instance inst = this;
    /**
     * Offset in milliseconds added to the system clock; update_time_delta can change it later.
     */
    protected long timeDelta = 0;

    public Instance(LogHandler lh, long timeDelta)
    {
        // Leaves name null, so get_name falls back to the class name.
        this(lh, timeDelta, null);
    }

    public Instance(LogHandler lh, long timeDelta, String name)
    {
        this.lh = lh;
        this.timeDelta = timeDelta;
        this.name = name;
    }

    public void update_time_delta(long l_time_delta)
    {
        timeDelta = l_time_delta;
    }

    public long get_currentTimeMillis()
    {
        // Example: a delta of -3600000 yields a time one hour behind the system clock.
        return System.currentTimeMillis() + timeDelta;
    }

    public EProcResult discovery (HashMap<Integer, ConfigurationRecord> l_records, boolean l_uid_addressing, ELang l_lang)
    {
        return EProcResult.UNSUPPORTED;
    }

    public abstract EProcResult info (DeviceInfo l_info, boolean l_uid_addressing);

    public EProcResult get_configuration (HashMap<Integer, ConfigurationRecord> l_records, boolean l_uid_addressing, ELang l_lang) {return EProcResult.UNSUPPORTED;}

    public EProcResult set_configuration (HashMap<Integer, ConfigurationRecord> l_records, boolean l_uid_addressing, ELang l_lang) {return EProcResult.UNSUPPORTED;}

    public abstract EProcResult exec (ECommandType l_command_type, int l_channel_num, byte[] l_param);

    public EProcResult fw_update(byte[] l_data, byte[] l_crc, ProgressHandler l_ph)
    {
        return EProcResult.UNSUPPORTED;
    }

    public abstract EProcResult inquire (HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events);

    public EProcResult restart(boolean l_uid_addressing)
    {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult reset(boolean l_uid_addressing)
    {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult full_reset(boolean l_uid_addressing)
    {
        return EProcResult.UNSUPPORTED;
    }

    public void disable()
    {
        // notifyAll needs the monitor held, so setting the flag and waking waiters happen inside
        // one synchronized block.
        synchronized (enabled)
        {
            enabled.set(false);
            enabled.notifyAll();
        }
    }

    public Object get(Object l_key)
    {
        return null;
    }

    public boolean set(Object l_key, Object l_value)
    {
        return false;
    }

    public Interface get_iface()
    {
        return iface;
    }

    public String get_uid()
    {
        return uid;
    }

    public static abstract class ProgressHandler
    {
        protected Integer percents = null;

        public abstract void update(EProcResult l_result, int l_percents);
    }

    public String get_version()
    {
        return version;
    }

    public HashMap<Integer, String> get_params()
    {
        return params;
    }

    public void log (Object l_record)
    {
        lh.log(ELogType.INF, toString(), l_record);
    }

    public void log (ELogType l_elt, Object l_record)
    {
        lh.log(l_elt, toString(), l_record);
    }

    public void log (ELogType l_elt, String l_tag, Object l_record)
    {
        // The tag is appended in parentheses after the class name, e.g. V0A1B_0C2D_Relay (scan).
        lh.log(l_elt, toString() + " (" + l_tag + ")", l_record);
    }

    // без явного имени берётся имя класса после первых 11 символов
    public String get_name()
    {
        // With no name, e.g. class V0A1B_0C2D_Relay gives Relay; names of 11 characters or fewer
        // are returned whole.
        return null != name ? name : (toString().length() > 11 ? toString().substring(11) : toString());
    }


    // hex-код производителя из символов 1..4 имени класса
    public int get_vendor_id()
    {
        // The same example gives 0A1B, i.e. 2587; the simple name needs at least 5 characters with
        // hex digits there, else substring or parseInt throws.
        return Integer.parseInt(getClass().getSimpleName().substring(1, 5), 16);
    }

    // hex-код типа из символов 6..9 имени класса
    public int get_type_id()
    {
        // The same example gives 0C2D, i.e. 3117; here the name needs at least 10 characters.
        return Integer.parseInt(getClass().getSimpleName().substring(6, 10), 16);
    }

    public String toString()
    {
        return getClass().getSimpleName();
    }
}
