/*
 * Converts integer codes 0 to 4 into constants for a button or sensor kind: none, key, sensor,
 * switch or stateless key. Each constant carries English and Russian labels. The static id index
 * backs fromInt, which falls back to RBT_NONE. fill turns every option into an id-to-label map in
 * one language.
 */
package ru.p5277.cip.bus5277.enums;

import calnera.enums.ELang;

import java.util.HashMap;
import java.util.Map;

public enum E5277_RBT
{
    RBT_NONE(0, "None", "Не используется"),
    RBT_KEY(1, "Key", "Кнопка без фиксации"),
    RBT_SENSOR(2, "Sensor", "Сенсор"),
    RBT_SWITCH(3, "Switch", "Кнопка с фиксацией"),
    RBT_KEY_SL(4, "Stateless", "Кнопка без фиксации(простая)")
    ;

    /**
     * Written only by the static block, since enum constructors cannot reach static fields;
     * duplicate ids would leave only the later constant reachable.
     */
    private static final Map<Integer,E5277_RBT> ids = new HashMap<Integer,E5277_RBT>();

    static
    {
        for (E5277_RBT type : E5277_RBT.values())
        {
            ids.put(type.get_id(), type);
        }
    }

    private int id;
    private String en_text = null;
    private String ru_text = null;

    E5277_RBT(int l_id, String l_text)
    {
        this.id = l_id;
        this.en_text = l_text;
    }
    E5277_RBT(int l_id, String l_en_text, String l_ru_text)
    {
        this.id = l_id;
        this.en_text = l_en_text;
        this.ru_text = l_ru_text;
    }

    public int get_id()
    {
        return this.id;
    }
    /**
     * The Russian label is used only when the language is RUS and a Russian text exists; otherwise
     * the English one is returned.
     */
    public String get_text(ELang l_lang)
    {
        if(ELang.RUS == l_lang)
        {
            if(null != this.ru_text)
            {
                return this.ru_text;
            }
        }
        return this.en_text;
    }
    public String toString()
    {
        return this.en_text;
    }
    /**
     * Returns a new map with the five codes 0 to 4, for example fill(ELang.ENG)-style calls map 3
     * to "Switch" in any non-Russian language.
     */
    public static HashMap<Integer,String> fill(ELang l_lang)
    {
        HashMap<Integer,String> result = new HashMap<Integer, String>();
        result.put(E5277_RBT.RBT_NONE.get_id(), E5277_RBT.RBT_NONE.get_text(l_lang));
        result.put(E5277_RBT.RBT_KEY.get_id(), E5277_RBT.RBT_KEY.get_text(l_lang));
        result.put(E5277_RBT.RBT_SENSOR.get_id(), E5277_RBT.RBT_SENSOR.get_text(l_lang));
        result.put(E5277_RBT.RBT_SWITCH.get_id(), E5277_RBT.RBT_SWITCH.get_text(l_lang));
        result.put(E5277_RBT.RBT_KEY_SL.get_id(), E5277_RBT.RBT_KEY_SL.get_text(l_lang));
        return result;
    }
    /**
     * Never yields null: fromInt(4) returns RBT_KEY_SL, and an unmapped code such as 7 returns
     * RBT_NONE.
     */
    public static E5277_RBT fromInt(int l_id)
    {
        E5277_RBT result = ids.get(l_id);
        if(null == result)
        {
            result = E5277_RBT.RBT_NONE;
        }
        return result;
    }
}
