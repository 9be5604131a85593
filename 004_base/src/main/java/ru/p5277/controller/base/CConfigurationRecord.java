/*
 * Converts configuration records between the inherited ConfigurationRecord fields and the wObject
 * tree used on the wire. The constructor reads a tree into the fields, and the static get_wobjs
 * writes any record back out. On read, ID is the only key taken without a contains check. An
 * absent optional key leaves the superclass value in place, except TYPE_ID, which falls back to
 * DEFAULT. The list of choices travels as an ITEMS array of ID/VALUE pairs.
 */
package ru.p5277.controller.base;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.EKeyword;

import calnera.enums.EConfigurationRecordType;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A configuration record as it travels (an element of ITEMS)
public class CConfigurationRecord extends ConfigurationRecord
{
    public CConfigurationRecord(wObject l_wobj)
    {
        super();

        // ID is read without checking for it, unlike every other key.
        id = l_wobj.get(wDict.ID).getInteger();
        type = l_wobj.contains(wDict.TYPE_ID) ? EConfigurationRecordType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger()) : EConfigurationRecordType.DEFAULT;
        if(l_wobj.contains(wDict.NAME))
            name = l_wobj.get(wDict.NAME).getString();
        if(l_wobj.contains(wDict.VALUE))
            value = l_wobj.get(wDict.VALUE).getString();
        if(l_wobj.contains(wDict.ITEMS))
        {
            list = new HashMap<>();
            // Each ITEMS element must carry both ID and VALUE. If an ID repeats, the last VALUE
            // wins, since the map is keyed by that ID.
            for(wObject w_item : l_wobj.get(wDict.ITEMS).getItems())
                list.put(w_item.get(wDict.ID).getInteger(), w_item.get(wDict.VALUE).getString());
        }
        if(l_wobj.contains(wDict.REGEX))
            regex = l_wobj.get(wDict.REGEX).getString();
        if(l_wobj.contains(wDict.READ_ONLY))
            read_only = Boolean.TRUE.equals(l_wobj.get(wDict.READ_ONLY).getBoolean());
        if(l_wobj.contains(wDict.UPDATED))
            updated = Boolean.TRUE.equals(l_wobj.get(wDict.UPDATED).getBoolean());
        // KEYWORD_ID may be present with a null number; in that case keyword is left as it was.
        if(l_wobj.contains(wDict.KEYWORD_ID) && (null != l_wobj.get(wDict.KEYWORD_ID).getInteger()))
            keyword = EKeyword.fromInt(l_wobj.get(wDict.KEYWORD_ID).getInteger());
        if(l_wobj.contains(wDict.EXTDATA))
            extdata = l_wobj.get(wDict.EXTDATA).getString();
    }

    // Any configuration record as a tree
    public static wObject get_wobjs(ConfigurationRecord l_cr)
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, l_cr.get_id()));
        result.add(new wNumber(wDict.TYPE_ID, l_cr.get_type().get_id()));
        result.add(new wString(wDict.NAME, l_cr.get_name()));
        result.add(new wString(wDict.VALUE, l_cr.get_value()));
        // ITEMS is written only when a list exists, in the map's key order, so a record without
        // choices goes out without the array.
        if(null != l_cr.get_list())
        {
            wArray w_list = new wArray(wDict.ITEMS);
            for(Integer item_id : l_cr.get_list().keySet())
            {
                wObject w_item = new wObject();
                w_item.add(new wNumber(wDict.ID, item_id));
                w_item.add(new wString(wDict.VALUE, l_cr.get_list().get(item_id)));
                w_list.add(w_item);
            }
            result.add(w_list);
        }
        if(null != l_cr.get_regex())
            result.add(new wString(wDict.REGEX, l_cr.get_regex()));
        // READ_ONLY and UPDATED are written as numbers made from booleans on every call, while the
        // constructor reads them back with getBoolean.
        result.add(new wNumber(wDict.READ_ONLY, l_cr.is_readonly()));
        result.add(new wNumber(wDict.UPDATED, l_cr.is_updated()));
        if(null != l_cr.get_keyword())
            result.add(new wNumber(wDict.KEYWORD_ID, l_cr.get_keyword().get_id()));
        if(null != l_cr.get_extdata())
            result.add(new wString(wDict.EXTDATA, l_cr.get_extdata()));
        return result;
    }
}
