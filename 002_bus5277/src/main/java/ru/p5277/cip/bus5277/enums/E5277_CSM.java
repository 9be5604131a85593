/*
 * Maps a setting whose options are "none", "20 A AC" and "20 A DC" between integer codes 0 to 2
 * and enum constants with English and Russian labels. The static block indexes every constant by
 * id so that fromInt can turn a stored code back into a constant. get_text and fill produce labels
 * in the requested language, and any unknown code falls back to CSM_NONE.
 */
package ru.p5277.cip.bus5277.enums;

import calnera.enums.ELang;

import java.util.HashMap;
import java.util.Map;

public enum E5277_CSM
{
    CSM_NONE(0, "None", "Не используется"),
    CSM_AC20A(1, "AC 20A", "20А(переменный ток)"),
    CSM_DC20A(2, "DC 20A", "20А(постоянный ток)")
    ;

    /**
     * Filled by the static block rather than by the constructors, because an enum constructor may
     * not touch this static field; a repeated id would make the later constant replace the earlier
     * one.
     */
    private static final Map<Integer,E5277_CSM> ids = new HashMap<Integer,E5277_CSM>();

    static
    {
        for (E5277_CSM type : E5277_CSM.values())
        {
            ids.put(type.get_id(), type);
        }
    }

    private int id;
    private String en_text = null;
    private String ru_text = null;

    E5277_CSM(int l_id, String l_text)
    {
        this.id = l_id;
        this.en_text = l_text;
    }
    E5277_CSM(int l_id, String l_en_text, String l_ru_text)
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
     * Russian is returned only when requested and present; any other language, including null,
     * yields the English text.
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
     * Builds a new id-to-label map on each call, for example fill(ELang.RUS) maps 1 to
     * "20А(переменный ток)".
     */
    public static HashMap<Integer,String> fill(ELang l_lang)
    {
        HashMap<Integer,String> result = new HashMap<Integer, String>();
        result.put(E5277_CSM.CSM_NONE.get_id(), E5277_CSM.CSM_NONE.get_text(l_lang));
        result.put(E5277_CSM.CSM_AC20A.get_id(), E5277_CSM.CSM_AC20A.get_text(l_lang));
        result.put(E5277_CSM.CSM_DC20A.get_id(), E5277_CSM.CSM_DC20A.get_text(l_lang));
        return result;
    }
    /**
     * Never returns null: fromInt(2) gives CSM_DC20A, while fromInt(9) gives CSM_NONE.
     */
    public static E5277_CSM fromInt(int l_id)
    {
        E5277_CSM result = ids.get(l_id);
        if(null == result)
        {
            result = E5277_CSM.CSM_NONE;
        }
        return result;
    }
}
