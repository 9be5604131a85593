/*
 * Turns controller order messages (wObject) into Order objects and back. The static get_order
 * reads the type ID and picks a subclass, falling back to a plain Order. The message constructor
 * fills the serial number, addressing flag, language and one target project item. exec queues the
 * order on its target when that target is a Device. get_wobjs writes the fields back into a
 * wObject.
 */
package ru.p5277.controller.base.local.orders;

import calnera.enums.ELang;
import calnera.enums.ELogType;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.RepeateCounter;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Base order: the session, type, serial number, language and target item set here are shared with
 * every subclass through the protected fields.
 */
public class Order extends RepeateCounter {
    /**
     * Controller instance that owns the project configuration used to resolve target items by ID.
     */
    protected c5277_instance    root_inst;
    /**
     * Stays null for orders built with the serial-number constructor, and for messages without
     * SESSION_ID.
     */
    protected Long              client_session_id;

    protected EControllerOrderType  type                    = null;
    protected ProjectItem           item                    = null;
    protected Integer               sn                      = null;
    /**
     * Read from the message but neither written by get_wobjs nor used in this class; callers read
     * it through get_uid_addressing.
     */
    private boolean                 uid_addressing          = false;
    /**
     * Keeps ENG unless the message carries LANG_ID.
     */
    protected ELang                 lang                    = ELang.ENG;

    /**
     * Builds an order from a serial number alone, with no session, no target item and the default
     * language.
     */
    public Order(c5277_instance l_root_inst, int l_sn, EControllerOrderType l_type) {
        root_inst = l_root_inst;
        sn = l_sn;
        type = l_type;
    }
    /**
     * Every field here is optional in the message; a missing key leaves the field at its default.
     */
    public Order(c5277_instance l_root_inst, Long l_client_session_id, EControllerOrderType l_type, wObject l_wobj) 
    {
        root_inst = l_root_inst;
        client_session_id = l_client_session_id;
        
        if (l_wobj.contains(wDict.SN)) {
            sn = l_wobj.get(wDict.SN).getInteger();
        }
        if (l_wobj.contains(wDict.UID_ADDRESSING)) {
            uid_addressing = l_wobj.get(wDict.UID_ADDRESSING).getBoolean();
        }
        if (l_wobj.contains(wDict.LANG_ID)) {
            lang = ELang.fromInt(l_wobj.get(wDict.LANG_ID).getInteger());
        }
        // Only the first ID found is used, in the order SERVICE_ID, DEVICE_ID, GATEWAY_ID. A
        // message with both SERVICE_ID and DEVICE_ID targets the service.
        if (null != l_wobj) {
            if (l_wobj.contains(wDict.SERVICE_ID)) {
                item = l_root_inst.getConfig().getProject().get_services().get(l_wobj.get(wDict.SERVICE_ID).getLong());
            } else if (l_wobj.contains(wDict.DEVICE_ID)) {
                item = l_root_inst.getConfig().getProject().get_devices().get(l_wobj.get(wDict.DEVICE_ID).getLong());
            } else if (l_wobj.contains(wDict.GATEWAY_ID)) {
                item = l_root_inst.getConfig().getProject().get_gateways().get(l_wobj.get(wDict.GATEWAY_ID).getLong());
            }
        }
        type = l_type;
    }
    
    // *****************************************************************************************
    // STATIC
    // *****************************************************************************************
    public static Order get_order(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
        Order   result = null;
        // The type decides which subclass gets built, so TYPE_ID must be present in the message.
        EControllerOrderType type = EControllerOrderType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        // Only some subclasses below are given this session ID.
        Long    client_session_id = null;
        
        if (l_wobj.contains(wDict.SESSION_ID)) {
            client_session_id = l_wobj.get(wDict.SESSION_ID).getLong();
        }
        
        // A constructor that throws is logged, not rethrown, so the caller gets null instead of an
        // exception.
        try {
            switch(type) {
                case LOCAL_PROJECT_READ:
                case LOCAL_PROJECT_RESET:
                    result = new LocalProjectOrder(l_root_inst, type, l_wobj);
                    break;
                case LOCAL_SCB_READ:
                case LOCAL_SCB_RESET:
                    result = new LocalSCBOrder(l_root_inst, type, l_wobj);
                    break;
                    
                case CONFIGURATION_GET:
                case CONFIGURATION_SET:
                case DISCOVERY:
                    result = new ConfigurationOrder(l_root_inst, client_session_id, type, l_wobj);
                    break;
                case INFO:
                    result = new DeviceInfoOrder(l_root_inst, client_session_id, l_wobj);
                    break;
                case FW_UPDATE:
                    result = new DeviceFWUpdateOrder(l_root_inst, client_session_id, l_wobj);
                    break;
                case BRIDGE_LINK_ACTIVATED: 
                case BRIDGE_LINK_DEACTIVATED:
                case BRIDGE_DATAPACKET:
                case BRIDGE_CONNECT:
                case BRIDGE_DISCONNECT:
                    result = new BridgeOrder(l_root_inst, client_session_id, type, l_wobj);
                    break;                    
                case VERSION_UPDATE:
                    result = new VersionUpdateOrder(l_root_inst, client_session_id, type, l_wobj);
                    break;
                case SERVICE_EXEC:
                    result = new ServiceExecOrder(l_root_inst, client_session_id, l_wobj);
                    break;
                case SERVER_BRIDGE:
                    result = new ServerBridgeOrder(l_root_inst, l_wobj);
                    break;
                case EXTERNAL_SCENARIO_EXEC:
                    result = new ScenarioExecOrder(l_root_inst,type,  l_wobj);
                    break;
                case INQUIRE:
                    result = new InquireOrder(l_root_inst, l_wobj);
                    break;
                // Types with no dedicated subclass still get a plain Order carrying the common
                // fields.
                default:
                    result = new Order(l_root_inst, client_session_id, type, l_wobj);
            }
        } catch(Exception ex) {
            l_root_inst.log(ELogType.ERR, ex);
        }
        
        return result;
    }

    
    // *****************************************************************************************
    // PUBLIC
    // *****************************************************************************************
    public void exec() {
        // Only Device targets are handled; for a service, a gateway or no item this does nothing.
        // The order is queued before the inquiry request so that the device already holds it when
        // polled.
        if (null != item && item instanceof Device) {
            ((Device)item).add_order(this);
            ((Device)item).inquiry_request(false);
        }
    }

    public wObject get_wobjs() throws Exception {
        wObject w_result = new wObject();

        if (null != client_session_id) {
            w_result.add(new wNumber(wDict.SESSION_ID, client_session_id));
        }
        // Type and language are always written; lang falls back to ENG. Session, serial number and
        // item are written only when set.
        w_result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        if (null != sn) {
            w_result.add(new wNumber(wDict.SN, sn));
        }
        w_result.add(new wNumber(wDict.LANG_ID, lang.get_id()));
        
        // Service is tested first. An item matching none of the three types is written under the
        // generic ITEM_ID key, which the message constructor does not read back.
        if (item instanceof Service ) {
            w_result.add(new wNumber(wDict.SERVICE_ID, item.getId()));
        } else if (item instanceof Device) {
            w_result.add(new wNumber(wDict.DEVICE_ID, item.getId()));
        } else if (item instanceof Gateway) {
            w_result.add(new wNumber(wDict.GATEWAY_ID, item.getId()));
        } else if (null != item) {
            w_result.add(new wNumber(wDict.ITEM_ID, item.getId()));
        }
        
        return w_result;
    }
    // *****************************************************************************************
    // GET
    // *****************************************************************************************
    public EControllerOrderType get_type() {
        return type;
    }
    public ProjectItem get_item() {
        return item;
    }
    public boolean get_uid_addressing() {
        return uid_addressing;
    }
    public ELang get_lang() {
        return lang;
    }
    
    // *****************************************************************************************
    @Override
    public String toString() {
        // Gives the class name and type, with ", item:" appended only when an item is set, for
        // example for a DeviceInfoOrder aimed at a device.
        return getClass().getSimpleName() + ", type:" + type.toString() + (null == item ? "" : ", item:" + item.toString());
    }
}
