/*
 * Maps integer codes to comparison operators: equal, not equal, greater, less, greater-or-equal,
 * less-or-equal and is NULL. Each operator is shown by a single symbol or phrase that is the same
 * in every language. The ids are not in declaration order and code 4 is unused, so the static
 * index, not ordinal position, decodes codes. Unknown codes fall back to TRC_EQUAL.
 */
package ru.p5277.cip.bus5277.enums;

import calnera.enums.ELang;

import java.util.HashMap;
import java.util.Map;

public enum E5277_TRC
{
    /**
     * Ids are 1, 5, 2, 7, 3, 6, 8 in declaration order, so ordinal() must not be used in place of
     * get_id().
     */
    TRC_EQUAL(1, "="),
    /**
     * The Unicode escapes produce the ≠, ≥ and ≤ signs used as labels.
     */
    TRC_NOT_EQUAL(5, "\u2260"),
    TRC_MORE(2, ">"),
    TRC_LESS(7, "<"),
    TRC_MORE_EQUAL(3, "\u2265"),
    TRC_LESS_EQULA(6, "\u2264"),
    TRC_IS_NULL(8, "is NULL")
    ;

    /**
     * Filled by the static block after all constants exist; with duplicate ids the later constant
     * would replace the earlier one.
     */
    private static final Map<Integer,E5277_TRC> ids = new HashMap<Integer,E5277_TRC>();

    static
    {
        for (E5277_TRC type : E5277_TRC.values())
        {
            ids.put(type.get_id(), type);
        }
    }

    private int id;
    private String text;

    E5277_TRC(int l_id, String l_text)
    {
        this.id = l_id;
        this.text = l_text;
    }

    public int get_id()
    {
        return this.id;
    }
    /**
     * Ignores l_lang and returns the same symbol for every language, so the signature matches the
     * other enums.
     */
    public String get_text(ELang l_lang)
    {
        return this.text;
    }
    public String toString()
    {
        return this.text;
    }
    /**
     * Returns a new map of all seven operators; the map's iteration order follows hashing of the
     * ids, not declaration order.
     */
    public static HashMap<Integer,String> fill(ELang l_lang)
    {
        HashMap<Integer,String> result = new HashMap<Integer, String>();
        result.put(E5277_TRC.TRC_EQUAL.get_id(), E5277_TRC.TRC_EQUAL.get_text(l_lang));
        result.put(E5277_TRC.TRC_NOT_EQUAL.get_id(), E5277_TRC.TRC_NOT_EQUAL.get_text(l_lang));
        result.put(E5277_TRC.TRC_MORE.get_id(), E5277_TRC.TRC_MORE.get_text(l_lang));
        result.put(E5277_TRC.TRC_LESS.get_id(), E5277_TRC.TRC_LESS.get_text(l_lang));
        result.put(E5277_TRC.TRC_MORE_EQUAL.get_id(), E5277_TRC.TRC_MORE_EQUAL.get_text(l_lang));
        result.put(E5277_TRC.TRC_LESS_EQULA.get_id(), E5277_TRC.TRC_LESS_EQULA.get_text(l_lang));
        result.put(E5277_TRC.TRC_IS_NULL.get_id(), E5277_TRC.TRC_IS_NULL.get_text(l_lang));
        return result;
    }
    /**
     * Falls back to TRC_EQUAL for any code not in the table, for example 0 or 4; fromInt(6) gives
     * TRC_LESS_EQULA.
     */
    public static E5277_TRC fromInt(int l_id)
    {
        E5277_TRC result = ids.get(l_id);
        if(null == result)
        {
            result = E5277_TRC.TRC_EQUAL;
        }
        return result;
    }
}
