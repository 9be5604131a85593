/*
 * Describes the kinds of variable values and turns raw string values into display text. Each
 * constant carries a numeric id. A static map built from those ids lets fromInt resolve an id back
 * to its constant. to_human formats a value according to the constant it is called on.
 */
package calnera.enums;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public enum EVarType
{
    UNSUPPORTED(0), // неподдерживаемый тип
    INTEGER(1), // целый
    LONG(2), // длинное целое
    FLOAT(3), // число с плавающей точкой одинарной точности
    DOUBLE(4), // число с плавающей точкой двойной точности
    STRING(5), // строка
    BOOLEAN(6), // логический тип
    HEXBYTES(7), // hex-строка
    TIMESTAMP(8), // временная метка в формате timestamp
    DATE(9), // дата
    TIME(10), // время
    PERCENTAGE(11), // проценты
    ;

    /**
     * Filled once in the static block below, after every constant exists; never changed
     * afterwards.
     */
    private static final Map<Integer, EVarType> ids = new HashMap<Integer, EVarType>();

    static
    {
        for(EVarType t : values())
            ids.put(t.get_id(), t);
    };

    private int id;

    EVarType(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    /**
     * Only BOOLEAN, TIMESTAMP and HEXBYTES reformat the value; every other type returns l_value
     * unchanged, including null.
     */
    public String to_human(String l_value)
    {
        String result = l_value;

        switch(this)
        {
            case BOOLEAN:
                // A case-insensitive match on y, 1, true or yes gives "да", any other non-empty
                // text gives "нет", and null or empty gives "---".
                result = (null == l_value) || (l_value.isEmpty()) ? "---" : (l_value.equalsIgnoreCase("y") || l_value.equalsIgnoreCase("1") || l_value.equalsIgnoreCase("true") || l_value.equalsIgnoreCase("yes") ? "да" : "нет");
                break;

            case TIMESTAMP:
                // A new formatter per call, in the default time zone; the value is read as
                // milliseconds since the epoch.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

                try
                {
                    result = sdf.format(new Date(Long.parseLong(l_value)));
                }
                catch(Exception ex)
                {
                    // On an unparsable or null value the trace is printed and the raw string is
                    // returned as is.
                    ex.printStackTrace();
                }
                break;

            case HEXBYTES:
                result = null == l_value ? "---" : "0x" + result.toUpperCase();
                break;
        }

        return result;
    }

    /**
     * An unknown id falls back to UNSUPPORTED, so the result is never null.
     */
    public static EVarType fromInt(int l_id)
    {
        EVarType result = ids.get(l_id);

        if (null == result) result = UNSUPPORTED;

        return result;
    }

}
