/*
 * Holds one configuration record: a type, an integer id, a name, a string value and optional
 * option map, pattern, keyword and extra data, plus read-only and updated flags. Subclasses pick
 * the type through the two-argument constructor and then fill the fields they need. get_cblocks
 * sorts a list of records by id and groups those between a CBLOCK_START and a BLOCK_END into maps
 * keyed by name, keeping only blocks that hold a matching record.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ConfigurationRecord
{
    // Data ----------------------------------
    protected EConfigurationRecordType type;
    /**
     * These defaults apply under the short constructors; name and value start as "" rather than
     * null.
     */
    protected int id = 0;
    protected String name = "";
    protected String value = "";
    protected HashMap<Integer, String> list = null;
    protected String regex = null;
    protected boolean read_only = false;
    /**
     * Changed only by the full constructor or set_updated; set_value does not touch it.
     */
    protected boolean updated = false;
    protected EKeyword keyword = null;
    protected String extdata = null;
    
    // Ctor's --------------------------------
    protected ConfigurationRecord()
    {
        ;   // NOP
    }

    public ConfigurationRecord (
        EConfigurationRecordType l_type,
        int l_id,
        String l_name,
        String l_value,
        HashMap<Integer, String> l_list,
        String l_regex,
        boolean l_read_only,
        boolean l_updated,
        EKeyword l_keyword)
    {
        this.type = l_type;
        this.id = l_id;
        this.name = l_name;
        this.value = l_value;
        this.list = l_list;
        this.regex = l_regex;
        this.read_only = l_read_only;
        this.updated = l_updated;
        this.keyword = l_keyword;
    }

    public ConfigurationRecord (
        EConfigurationRecordType l_type,
        int l_id)
    {
        this.type = l_type;
        // A null type falls back to DEFAULT, while the full constructor stores the type as given.
        if (null == this.type)
            this.type = EConfigurationRecordType.DEFAULT;;
        this.id = l_id;
    }

    // Static F(x)'s ------------------------
    public static LinkedList<HashMap<String, ConfigurationRecord>> get_cblocks (Integer l_hoctet, String l_name, String l_value, Boolean l_cb_selected, List<ConfigurationRecord> l_crs)
    {
        // Sorts the caller's list in place, so start, member and end records must have ids in that
        // order.
        l_crs.sort(new Comparator<ConfigurationRecord>() {
            public int compare (ConfigurationRecord l_cr1, ConfigurationRecord l_cr2)      {return Integer.compare(l_cr1.get_id(), l_cr2.get_id());}
        } );

        LinkedList<HashMap<String, ConfigurationRecord>> result = new LinkedList<>();
        boolean into = false;
        boolean equals = false;
        Boolean selected = null;
        HashMap<String, ConfigurationRecord> _crs = new HashMap<>();
        for (ConfigurationRecord cr : l_crs)
        {
            // Only records whose id has the requested high octet are considered
            if (null != l_hoctet && ((l_hoctet * 0x1000000) != (cr.get_id() & 0xFF000000)))
                continue;
            if (EConfigurationRecordType.CBLOCK_START == cr.get_type())
            {
                into = true;
                equals = false;
                _crs = new HashMap<>();
                // A new start throws away anything gathered since the last end.
                selected = cr.get_value().equals("1");
            }
            else if (EConfigurationRecordType.BLOCK_END == cr.get_type())
            {
                // A block is returned only if it was opened, held a matching record, passes the
                // selection filter (a null l_cb_selected accepts any) and gathered at least one
                // record.
                if (into && equals && (null == l_cb_selected || (null != selected && selected == l_cb_selected)) && !_crs.isEmpty())
                {
                    result.add(_crs);
                    _crs = new HashMap<>();
                }
                into = false;
                equals = false;
            }
            else if (null != cr.get_name() && cr.get_name().equalsIgnoreCase(l_name) && (null == l_value || (null != cr.get_value() && cr.get_value().equalsIgnoreCase(l_value))))
            {
                // Names match without case; a null l_name never matches, and a null l_value
                // accepts any value. Records sharing a name overwrite one another, so the higher
                // id wins.
                _crs.put(cr.get_name(), cr);
                equals = true;
            }   // if
            else
                _crs.put(cr.get_name(), cr);
        }   // for (ConfigurationRecord cr : l_crs)
        // Example: ids 1 CBLOCK_START "1", 2 "port"="A", 3 "mode", 4 BLOCK_END, queried with
        // "PORT", "a", true, give one map holding port and mode; start and end records never enter
        // a map.
        return result;
    }   // public static LinkedList<HashMap<String, ConfigurationRecord>> get_cblocks (Integer l_hoctet, String l_name, String l_value, Boolean l_cb_selected, List<ConfigurationRecord> l_crs)

    // F-tors ------------------------------------------------------------------
    public EConfigurationRecordType get_type ()
    {
        return this.type;
    }

    public int get_id ()
    {
        return this.id;
    }

    public String get_name ()
    {
        return this.name;
    }

    public String get_value ()
    {
        return this.value;
    }

    public void set_value (String l_value)
    {
        // On a read-only record the call is silently ignored.
        if (! this.read_only)
            this.value = l_value;
    }

    public HashMap<Integer, String> get_list ()
    {
        return this.list;
    }

    public String get_regex ()
    {
        return this.regex;
    }

    public boolean is_readonly ()
    {
        return this.read_only;
    }

    public void set_readonly (boolean l_is_readonly)
    {
        this.read_only = l_is_readonly;
    }

    public void set_updated (boolean l_is_updated)
    {
        this.updated = l_is_updated;
    }

    public boolean is_updated ()
    {
        return this.updated;
    }

    public EKeyword get_keyword ()
    {
        return this.keyword;
    }

    public void set_extdata (String l_extdata)
    {
        this.extdata = l_extdata;
    }

    public String get_extdata ()
    {
        return this.extdata;
    }
}   // public class ConfigurationRecord
