// Stand-in code (not the product): one packet as one line of text, for the cloud-server and local-client stand-ins.
// A line is the code's name, then the body as JSON with wDict names as keys: numbers, strings, true/false,
// "0x…" hex strings for bytes, arrays of objects.
package standins;

import calnera.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class PacketText
{
    public static String to_line(wPacket l_packet)
    {
        return EProtocolCode.fromId(l_packet.get_code()) + " " + to_json(l_packet.get_body());
    }

    public static wPacket from_line(String l_line)
    {
        String[] parts = l_line.trim().split("\\s+", 2);
        wPacket result = new wPacket(EProtocolCode.valueOf(parts[0]));
        if(2 == parts.length) fill(result.get_body(), new JSONObject(parts[1]));
        return result;
    }

    public static wObject from_json(String l_json)
    {
        wObject result = new wObject();
        fill(result, new JSONObject(l_json));
        return result;
    }

    private static JSONObject to_json(wObject l_obj)
    {
        JSONObject result = new JSONObject();
        for(wObject item : l_obj.getItems()) result.put(key_name(item), value(item));
        return result;
    }

    private static Object value(wObject l_item)
    {
        if(l_item instanceof wArray) {
            JSONArray result = new JSONArray();
            for(wObject item : l_item.getItems()) result.put(value(item));
            return result;
        }
        if(l_item instanceof wNumber || l_item instanceof wString || l_item instanceof wBytes) {
            Object value = l_item.get_value();
            if(null == value) return JSONObject.NULL;
            if(l_item instanceof wNumber && ((wNumber)l_item).is_boolean()) return l_item.getBoolean();
            return value instanceof byte[] ? "0x" + Utils.printHexBinary((byte[])value) : value;
        }
        return to_json(l_item);
    }

    private static String key_name(wObject l_item)
    {
        for(wDict key : wDict.values()) if(key.get_id() == l_item.get_key_id()) return key.name();
        return "#" + l_item.get_key_id();
    }

    private static void fill(wObject l_obj, JSONObject l_json)
    {
        for(String name : l_json.keySet()) l_obj.add(node(wDict.valueOf(name), l_json.get(name)));
    }

    private static wObject node(wDict l_key, Object l_value)
    {
        if(l_value instanceof JSONObject) {
            wObject result = new wObject(l_key);
            fill(result, (JSONObject)l_value);
            return result;
        }
        if(l_value instanceof JSONArray) {
            wArray result = new wArray(l_key);
            for(Object item : (JSONArray)l_value) result.add(node(null, item));
            return result;
        }
        if(l_value instanceof Boolean) return new wNumber(l_key, (boolean)(Boolean)l_value);
        if(l_value instanceof Number) return new wNumber(l_key, ((Number)l_value).longValue());
        if(JSONObject.NULL.equals(l_value)) return new wNumber(l_key, (Number)null);
        String text = l_value.toString();
        if(text.startsWith("0x")) return new wBytes(l_key, Utils.parseHexBinary(text.substring(2)));
        return new wString(l_key, text);
    }
}
