/*
 * Plain holder of a device's identity and state: ids, bus address, hardware and software versions,
 * uptime stamp, and gateway and loader flags. The full constructor and set write every field
 * except new_fw_version, which only set_new_fw_version changes. toString joins the values into one
 * line.
 */
package calnera;

// информация об устройстве
public class DeviceInfo {
    protected String uid; // идентификатор происхождения
    protected String bus_addr; // адрес на шине
    protected int vendor_id; // производитель
    protected int device_id; // тип устройства (уникальный для производителя sid)
    protected String pcb_version; // версия платы
    protected String fw_version; // версия прошивки
    protected String new_fw_version;
    protected String bldr_version; // версия загрузчика
    protected String lib_version; // версия библиотеки
    protected long uptime; // время работы (как time-метка)
    protected boolean is_gateway;
    protected boolean is_bldr_mode; // в режиме загрузчика

    /**
     * Leaves strings null, numbers zero and flags false until set is called.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(String l_uid, String l_bus_addr, int l_vendor_id, int l_device_id, String l_pcb_version, String l_fw_version, String l_bldr_version, String l_lib_version, long l_start_timestamp, boolean l_is_gateway, boolean l_is_bldr_mode) {
        set(l_uid, l_bus_addr, l_vendor_id, l_device_id, l_pcb_version, l_fw_version, l_bldr_version, l_lib_version, l_start_timestamp, l_is_gateway, l_is_bldr_mode);
    }

    /**
     * Replaces all identity fields at once but leaves new_fw_version as it was, so a previously
     * set new firmware version survives this call.
     */
    public void set(String l_uid, String l_bus_addr, int l_vendor_id, int l_device_id, String l_pcb_version, String l_fw_version, String l_bldr_version, String l_lib_version, long l_start_timestamp, boolean l_is_gateway, boolean l_is_bldr_mode) {
        uid = l_uid;
        bus_addr = l_bus_addr;
        vendor_id = l_vendor_id;
        device_id = l_device_id;
        pcb_version = l_pcb_version;
        fw_version = l_fw_version;
        bldr_version = l_bldr_version;
        lib_version = l_lib_version;
        // uptime holds the given start timestamp as it is, not a computed duration.
        uptime = l_start_timestamp;
        is_gateway = l_is_gateway;
        is_bldr_mode = l_is_bldr_mode;
    }

    public String get_uid() {
        return uid;
    }

    public String get_bus_addr() {
        return bus_addr;
    }

    public int get_vendor_id() {
        return vendor_id;
    }

    public int get_device_id() {
        return device_id;
    }

    public String get_pcb_version() {
        return pcb_version;
    }

    public String get_fw_version() {
        return fw_version;
    }

    /**
     * Only setter for new_fw_version; the constructors and set never touch it.
     */
    public void set_new_fw_version(String l_new_fw_version) {
        new_fw_version = l_new_fw_version;
    }

    public String get_new_fw_version() {
        return new_fw_version;
    }

    public String get_bldr_version() {
        return bldr_version;
    }

    public String get_lib_version() {
        return lib_version;
    }

    public long get_uptime() {
        return uptime;
    }

    public boolean is_gateway() {
        return is_gateway;
    }

    public boolean is_bldr_mode() {
        return is_bldr_mode;
    }

    @Override
    public String toString() {
        // Vendor and device ids print as four-digit uppercase hex, each after an x. For example,
        // vendor 0x12AB and device 5 give x12ABx0005, and ids above 0xFFFF print wider.
        // new_fw_version is not included.
        return "x" + String.format("%04X", vendor_id) + "x" + String.format("%04X", device_id)+
                " UID:" + uid + ",bus_addr:" + bus_addr + ",pcb_v:" + pcb_version + ",fv_v:" + fw_version + ",bldr_v:" + bldr_version + ",lib_v:" + lib_version + ",uptime:" + Long.toString(uptime) + ",gw:" + Boolean.toString(is_gateway) + ",bldr:" + Boolean.toString(is_bldr_mode);
    }
}
