/*
 * Holds one device's auto-connect description and turns it into a single comma-separated line and
 * back. to_base64 writes thirteen comma fields: Base64 UTF-8 text fields, plain decimal numbers, a
 * 1/0 gateway flag, an always-empty field 8, two Base64-encoded parameter lists, and a trailing
 * empty field. from_base64 reads the same layout positionally into the fields of an existing
 * object. Text goes through Base64 because its alphabet has no ',', ':' or '|', so the separators
 * can never clash with the data.
 */
package calnera;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Информация об устройстве для автоподключения.
 * Сериализуется в строку полей, разделенных запятыми; текстовые поля кодируются в Base64.
 */
public class PnPInfo{
    private String gateway_uid;                     // UID от родительского шлюза
    private int vendor_id;
    private int type_id;
    private String uid;                             // UID данного устройства
    private String name;
    private boolean is_gateway;
    private String pcb_version;
    private String fw_version;
    private int pref_iface_type_id;
    /**
     * Parameter id mapped to text; a value may be null, and on the wire both null and "" are
     * written as an empty value.
     */
    private HashMap<Integer, String> params;
    private HashMap<Integer, String> iface_params;

    /**
     * Leaves every field at its Java default (null, 0, false) until from_base64 fills it.
     */
    public PnPInfo(){
        ;
    }

    public PnPInfo(
            String l_gateway_uid, int l_vendor_id, int l_type_id, String l_uid, String l_name, boolean l_is_gateway, String l_pcb_version,
            String l_fw_version, int l_pref_iface_type_id, HashMap<Integer, String> l_params, HashMap<Integer, String> l_iface_params){
        gateway_uid = l_gateway_uid;
        vendor_id = l_vendor_id;
        type_id = l_type_id;
        uid = l_uid;
        name = l_name;
        is_gateway = l_is_gateway;
        pcb_version = l_pcb_version;
        fw_version = l_fw_version;
        pref_iface_type_id = l_pref_iface_type_id;
        // Both maps are stored by reference, so later changes by the caller show through this
        // object.
        params = l_params;
        iface_params = l_iface_params;
    }

    /**
     * Expects at least 12 comma fields with numeric fields 1, 2 and 9, and each list entry in
     * "id:value" form. Otherwise parseInt throws NumberFormatException or the array access throws
     * ArrayIndexOutOfBoundsException. An empty text field decodes to "" rather than null.
     */
    public void from_base64(String l_import_str) throws UnsupportedEncodingException {
        // Limit -1 keeps trailing empty fields, so empty list fields 10 and 11 are still present;
        // a line from to_base64 splits into 13 parts.
        String[] parts = l_import_str.split(",", -1);

        // В порядке следования в строке:
        gateway_uid = new String(Utils.parseBase64Binary(parts[0]), StandardCharsets.UTF_8.name());
        vendor_id = Integer.parseInt(parts[1]);
        type_id = Integer.parseInt(parts[2]);
        uid = new String(Utils.parseBase64Binary(parts[3]), StandardCharsets.UTF_8.name());
        name = new String(Utils.parseBase64Binary(parts[4]), StandardCharsets.UTF_8.name());
        // Any value other than exactly "1" yields false.
        is_gateway = parts[5].equals("1");
        pcb_version = new String(Utils.parseBase64Binary(parts[6]), StandardCharsets.UTF_8.name());
        fw_version = new String(Utils.parseBase64Binary(parts[7]), StandardCharsets.UTF_8.name());
        pref_iface_type_id = Integer.parseInt(parts[9]);    // поле 8 пропускается

        // An empty field means no list, and params then keeps whatever it held before this call.
        String _params = parts[10].isEmpty()? null : new String(Utils.parseBase64Binary(parts[10]), StandardCharsets.UTF_8.name());
        if(null != _params){
            if(!_params.isEmpty()){
                params = new HashMap<Integer, String>();
                // The outer Base64 is already decoded here, so entries look like "1:YQ==|2:" and
                // the inner values contain no '|' or ':'.
                String[] _parts = _params.split("\\|");
                String[] pair;
                for(String _part : _parts){
                    String value;
                    pair = _part.split(":", -1);
                    // An empty value after the colon becomes null, matching how to_base64 writes
                    // null or empty values.
                    value = pair[1].isEmpty()? null : new String(Utils.parseBase64Binary(pair[1]), StandardCharsets.UTF_8.name());
                    params.put(Integer.parseInt(pair[0]), value);
                }
            }
        }

        // Same decoding as params, applied to field 11.
        String _iface_params = parts[11].isEmpty()? null : new String(Utils.parseBase64Binary(parts[11]), StandardCharsets.UTF_8.name());
        if(null != _iface_params){
            if(!_iface_params.isEmpty()){
                iface_params = new HashMap<Integer, String>();
                String[] _parts = _iface_params.split("\\|");
                String[] pair;
                for(String _part : _parts){
                    String value;
                    pair = _part.split(":", -1);
                    value = pair[1].isEmpty()? null : new String(Utils.parseBase64Binary(pair[1]), StandardCharsets.UTF_8.name());
                    iface_params.put(Integer.parseInt(pair[0]), value);
                }
            }
        }
    }

    /**
     * Example: name "a" is written as "YQ==", is_gateway true as "1", and params {1:"a"} as Base64
     * of "1:YQ==". Map entries follow HashMap iteration order, which from_base64 does not depend
     * on.
     */
    public String to_base64() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append(null == gateway_uid || gateway_uid.isEmpty()? "" : Utils.printBase64Binary(gateway_uid.getBytes(StandardCharsets.UTF_8.name())));
        sb.append(",");
        sb.append(vendor_id).append(",");
        sb.append(type_id).append(",");
        sb.append(null == uid || uid.isEmpty()? "" : Utils.printBase64Binary(uid.getBytes(StandardCharsets.UTF_8.name())));
        sb.append(",");
        sb.append(null == name || name.isEmpty()? "" : Utils.printBase64Binary(name.getBytes(StandardCharsets.UTF_8.name())));
        sb.append(",").append(is_gateway? "1" : "0");
        sb.append(",");
        sb.append(null == pcb_version || pcb_version.isEmpty()? "" : Utils.printBase64Binary(pcb_version.getBytes(StandardCharsets.UTF_8.name())));
        sb.append(",");
        sb.append(null == fw_version || fw_version.isEmpty()? "" : Utils.printBase64Binary(fw_version.getBytes(StandardCharsets.UTF_8.name())));
        sb.append(",,");    // поле 8 пустое
        sb.append(pref_iface_type_id).append(",");

        StringBuilder _sb = new StringBuilder();
        // A null or empty map leaves _sb empty, so field 10 is written as an empty string.
        if(null == params || params.isEmpty()){
            ;
        }
        else{
            String value;
            for(Integer id : params.keySet()){
                value = params.get(id);
                _sb.append(id).append(":");
                _sb.append(null == value || value.isEmpty()? "" : Utils.printBase64Binary(value.getBytes(StandardCharsets.UTF_8.name())));
                _sb.append("|");
            }
            // Drops the '|' left after the last entry, so "1:YQ==|" becomes "1:YQ==".
            _sb.deleteCharAt(_sb.length() - 1);
        }
        // Encoding only non-empty text keeps the field empty, which from_base64 reads back as no
        // list.
        if(0 != _sb.length()){
            sb.append(Utils.printBase64Binary(_sb.toString().getBytes(StandardCharsets.UTF_8.name())));
        }
        sb.append(",");

        _sb = new StringBuilder();
        if(null == iface_params || iface_params.isEmpty()){
            ;
        }
        else{
            String value;
            for(Integer id : iface_params.keySet()){
                value = iface_params.get(id);
                _sb.append(id).append(":");
                _sb.append(null == value || value.isEmpty()? "" : Utils.printBase64Binary(value.getBytes(StandardCharsets.UTF_8.name())));
                _sb.append("|");
            }
            _sb.deleteCharAt(_sb.length() - 1);
        }
        if(0 != _sb.length()){
            sb.append(Utils.printBase64Binary(_sb.toString().getBytes(StandardCharsets.UTF_8.name())));
        }
        // The final comma adds an empty 13th field after iface_params.
        sb.append(",");

        return sb.toString();
    }

    /**
     * Getters
     */

    public String get_gateway_uid(){
        return gateway_uid;
    }

    public int get_vendor_id(){
        return vendor_id;
    }

    public int get_type_id(){
        return type_id;
    }

    public String get_uid(){
        return uid;
    }

    public String get_name(){
        return name;
    }

    public boolean is_gateway(){
        return is_gateway;
    }

    public String get_pcb_version(){
        return pcb_version;
    }

    public String get_fw_version(){
        return fw_version;
    }

    public int get_pref_iface_type_id(){
        return pref_iface_type_id;
    }

    /**
     * Returns the internal map itself; changes through it alter this object.
     */
    public HashMap<Integer, String> get_params(){
        return params;
    }

    public HashMap<Integer, String> get_iface_params(){
        return iface_params;
    }

    @Override
    public String toString(){
        // Vendor and type are shown as four uppercase hex digits, e.g. vendor 26 and type 3 give
        // "001A:0003".
        return getClass().getSimpleName() +
                " gw_uid:" + gateway_uid + "," +
                String.format("%04X", vendor_id) + ":" + String.format("%04X", type_id) + "," +
                "uid:" + uid + "," +
                "\"" + name + "\"," +
                "is_gw:" + is_gateway + "," +
                "pcb:" + pcb_version + "," +
                "fw:" + fw_version + ", " +
                "pref_iface_type_id:" + pref_iface_type_id;
    }
}
