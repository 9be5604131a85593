/*
 * Translates integer codes 0 to 7 into constants that name combinations of manual, bus and trigger
 * modes, from "Full lock" to "Full unlock". Each constant has English and Russian labels. The
 * static block indexes constants by id for fromInt. fill returns every option as an id-to-label
 * map for one language. Unknown codes resolve to RCM_FULL_LOCK, the code 0 option.
 */
package ru.p5277.cip.bus5277.enums;

import calnera.enums.ELang;

import java.util.HashMap;
import java.util.Map;

public enum E5277_RCM
{
    RCM_FULL_LOCK(0, "Full lock", "Полностью заборкировано"),
    RCM_MANUAL(1, "Manual", "Ручное"),
    RCM_BUS(2, "Bus", "Шина"),
    RCM_MANUAL_BUS(3, "Manual, bus", "Ручное, шина"),
    RCM_TRIGGER(4, "Trigger", "Триггер"),
    RCM_MANUAL_TRIGGER(5, "Manual, trigger", "Ручное, триггер"),
    RCM_BUS_TIMER(6, "Bus, trigger", "Шина, триггер"),
    RCM_FULL_UNLOCK(7, "Full unlock", "Полностью разблокировано")
    ;

    /**
     * Filled in the static block after every constant is built, because an enum constructor cannot
     * write to it; a duplicate id would overwrite the earlier entry.
     */
    private static final Map<Integer,E5277_RCM> ids = new HashMap<Integer,E5277_RCM>();

    static
    {
        for (E5277_RCM type : E5277_RCM.values())
        {
            ids.put(type.get_id(), type);
        }
    }

    private int id;
    private String en_text = null;
    private String ru_text = null;

    E5277_RCM(int l_id, String l_text)
    {
        this.id = l_id;
        this.en_text = l_text;
    }
    E5277_RCM(int l_id, String l_en_text, String l_ru_text)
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
     * Picks the Russian text only for ELang.RUS when one is present; every other language, null
     * included, gets English.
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
    /**
     * Returns the English label regardless of language, so string concatenation and default list
     * rendering show English.
     */
    public String toString()
    {
        return this.en_text;
    }
    /**
     * Creates a new map holding all eight codes 0 to 7, so callers may modify it without affecting
     * later calls; fill(ELang.RUS) maps 2 to "Шина".
     */
    public static HashMap<Integer,String> fill(ELang l_lang)
    {
        HashMap<Integer,String> result = new HashMap<Integer, String>();
        result.put(E5277_RCM.RCM_FULL_LOCK.get_id(), E5277_RCM.RCM_FULL_LOCK.get_text(l_lang));
        result.put(E5277_RCM.RCM_MANUAL.get_id(), E5277_RCM.RCM_MANUAL.get_text(l_lang));
        result.put(E5277_RCM.RCM_BUS.get_id(), E5277_RCM.RCM_BUS.get_text(l_lang));
        result.put(E5277_RCM.RCM_MANUAL_BUS.get_id(), E5277_RCM.RCM_MANUAL_BUS.get_text(l_lang));
        result.put(E5277_RCM.RCM_TRIGGER.get_id(), E5277_RCM.RCM_TRIGGER.get_text(l_lang));
        result.put(E5277_RCM.RCM_MANUAL_TRIGGER.get_id(), E5277_RCM.RCM_MANUAL_TRIGGER.get_text(l_lang));
        result.put(E5277_RCM.RCM_BUS_TIMER.get_id(), E5277_RCM.RCM_BUS_TIMER.get_text(l_lang));
        result.put(E5277_RCM.RCM_FULL_UNLOCK.get_id(), E5277_RCM.RCM_FULL_UNLOCK.get_text(l_lang));
        return result;
    }
    /**
     * Returns the mapped constant or RCM_FULL_LOCK when the code is unknown: fromInt(3) gives
     * RCM_MANUAL_BUS, while fromInt(8) gives RCM_FULL_LOCK.
     */
    public static E5277_RCM fromInt(int l_id)
    {
        E5277_RCM result = ids.get(l_id);
        if(null == result)
        {
            result = E5277_RCM.RCM_FULL_LOCK;
        }
        return result;
    }
}
