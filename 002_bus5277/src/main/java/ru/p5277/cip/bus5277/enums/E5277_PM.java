/*
 * Maps integer codes 0 to 13 to enum constants for a channel's role, such as digital input or
 * output, PWM, ADC, buttons and temperature or humidity sensors. Each constant carries English and
 * optionally Russian labels. The static block builds an id lookup that fromInt relies on. get_text
 * chooses a label by language, and unknown codes resolve to PM_NONE.
 */
package ru.p5277.cip.bus5277.enums;

import calnera.enums.ELang;

import java.util.HashMap;
import java.util.Map;

public enum E5277_PM
{
    PM_NONE(0, "None", "Не используется"),
    PM_DI(1, "Digital input", "Цифровой вход"),
    PM_DIL(2, "Digital input(pulldown)", "Цифровой вход(подтяжка к земле"),
    PM_DIH(3, "Digital input(pullup)", "Цифровой вход(подтяжка к плюсу)"),
    PM_DO(4, "Digital output", "Цифровой выход"),
    PM_PWM(5, "PWM output", "ШИМ выход"),
    PM_ADC(6, "ADC", "АЦП"),
    PM_BUTTON(7, "Key", "Кнопка без фиксации"),
    PM_DS18B20(8, "Temperature sensor(ds18b20)", "Датчик температуры(ds18b20)"),
    PM_AM2301(9, "Temperature and humidity sensor(am2301)", "Датчик температуры и влажности(am2301)"),
    /**
     * Built with the two-argument constructor, so ru_text stays null and get_text returns
     * "iButton" even for Russian.
     */
    PM_DS1990A(10, "iButton"),
    PM_BUTTON_SENSOR(11, "Button - sensor", "Кнопка - сенсор"),
    PM_BUTTON_SL(12, "Button - stateless", "Кнопка без фиксации(простая)"),
    PM_DS18B20X2(13, "2x temperature sensor(ds18b20)", "2x датчик температуры(ds18b20)")
    ;

    /**
     * Populated only after all constants exist, in the static block below; if two constants shared
     * an id, the later one would win.
     */
    private static final Map<Integer,E5277_PM> ids = new HashMap<Integer,E5277_PM>();

    static
    {
        for (E5277_PM type : E5277_PM.values())
        {
            ids.put(type.get_id(), type);
        }
    }

    private int id;
    private String en_text = null;
    private String ru_text = null;

    E5277_PM(int l_id, String l_text)
    {
        this.id = l_id;
        this.en_text = l_text;
    }
    E5277_PM(int l_id, String l_en_text, String l_ru_text)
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
     * Falls back to the English text when the language is not Russian, is null, or the constant
     * has no Russian label.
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
     * Always English, so any code that prints a constant directly ignores the chosen language.
     */
    public String toString()
    {
        return this.en_text;
    }
    /**
     * Looks the code up in ids and substitutes PM_NONE when it is absent: fromInt(13) gives
     * PM_DS18B20X2, while fromInt(14) or fromInt(-1) gives PM_NONE.
     */
    public static E5277_PM fromInt(int l_id)
    {
        E5277_PM result = ids.get(l_id);
        if(null == result)
        {
            result = E5277_PM.PM_NONE;
        }
        return result;
    }


}
