/*
 * Represents a local controller: it is built from a serialized object or with defaults, and it
 * holds the interface detectors and the interrogators that poll devices through real interfaces.
 * get_instance reads the type id and picks the concrete model class. The add_interrogator
 * overloads build a unique key from the interface and its parameters, init the real interface and
 * register and start the interrogator under that key. interrogators and
 * interrogators_by_gateway_uid share Interrogator objects, so removal and disable must purge both
 * maps. get_wobjs writes the settings back to the same dictionary keys the constructor reads.
 */
package ru.p5277.controller.base.local;

import calnera.DeviceInfo;
import calnera.enums.ECommandType;
import calnera.enums.EGPIOMode;
import calnera.enums.EInterfaceType;
import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.events.Event;
import calnera.instances.ControllerInstance;
import calnera.instances.ServiceInstance;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.ServerBridge;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.USB;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.models.ByClient;
import ru.p5277.controller.base.local.models.Cloud;
import ru.p5277.controller.base.local.models.MobileDevice;
import ru.p5277.controller.base.local.models.NanoPi;
import ru.p5277.controller.base.local.models.OrangePi;
import ru.p5277.controller.base.local.models.PC;
import ru.p5277.controller.base.local.models.RaspberryPi;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Controller extends ControllerInstance {

    /**
     * Shared root instance that supplies the log, the time delta, the config and the project;
     * every constructor sets it before any use.
     */
    protected c5277_instance root_inst;
    protected Long serial = null;
    protected EControllerType type = EControllerType.RELEASED;
    protected String comment = "";
    protected boolean logging = false;

    /**
     * Interrogators keyed by their unique interface key, such as "system", "NO_IFACE" or an
     * interface string followed by ":"-joined parameter values.
     */
    protected HashMap<String, Interrogator> interrogators = new HashMap<>();
    /**
     * gateway_uid -> Interrogator
     */
    private HashMap<String, Interrogator> interrogators_by_gateway_uid = new HashMap<>();
    
    /**
     * Detectors grouped by interface type; enable starts each of them and disable stops each of
     * them.
     */
    protected final HashMap<EInterfaceType, HashSet<InterfaceDetector>> detectors = new HashMap<>();
    
    /**
     * Raw license bytes; they stay null unless the serialized object carries LICENSE or
     * set_license is called.
     */
    private byte[] license = null;

    /**
     * Builds a controller with default settings and no serial, and turns remote logging off to
     * match the false logging flag.
     */
    public Controller(c5277_instance l_root_inst) {
        super(l_root_inst.get_log(), l_root_inst.get_time_delta());
        this.root_inst = l_root_inst;
        serial = null;
        type = EControllerType.RELEASED;
        comment = "";
        logging = false;
        license = null;
        root_inst.get_log().set_remote_logging(logging);
    }

    public Controller(c5277_instance l_inst, wObject l_wobj) {
        super(l_inst.get_log(), l_inst.get_time_delta());
        this.root_inst = l_inst;
        // SERIAL and TYPE_ID are read without a contains check, so the serialized object is
        // expected to carry both; the other keys are optional and keep the field defaults when
        // absent.
        serial = l_wobj.get(wDict.SERIAL).getLong();
        type = EControllerType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());

        if (l_wobj.contains(wDict.COMMENT)) {
            comment = l_wobj.get(wDict.COMMENT).getString();
        }
        if (l_wobj.contains(wDict.LOGGING)) {
            logging = l_wobj.get(wDict.LOGGING).getBoolean();
        }
        if (l_wobj.contains(wDict.LOG_LEVEL)) {
            /**
             * Выставляем уровень логирования
             */
            ELogLevel old_ell = root_inst.get_log().get_level();
            ELogLevel new_ell = ELogLevel.fromInt(l_wobj.get(wDict.LOG_LEVEL).getInteger());
            // The level is changed and the warning logged only when the new level differs, so
            // reloading the same settings makes no log entry.
            if (old_ell != new_ell) {
                root_inst.log(ELogType.WRN, "Log level: " + new_ell);
                root_inst.get_log().set_level(new_ell);
            }
        }
        if (l_wobj.contains(wDict.LICENSE)) {
            license = l_wobj.get(wDict.LICENSE).getBytes();
        }
        // Remote logging follows the loaded flag last, so the log matches the final field value.
        root_inst.get_log().set_remote_logging(logging);
    }

    /**
     * Функция для получения объекта контроллера заданного типа
     */
    public static Controller get_instance(c5277_instance l_inst, wObject l_wobj) throws Exception {
        // A configured allowed type rejects any other type with an error log and a null result; a
        // null allowed type accepts all types.
        EControllerType type = EControllerType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        if ((null != l_inst.get_allowed_type()) && (type != l_inst.get_allowed_type())) {
            l_inst.log(ELogType.ERR, "Not allowed controller type, got:" + type.toString() + ", expected:" + l_inst.get_allowed_type());
            return null;
        }
        // The three Orange Pi variants, the two NanoPi variants and Raspberry Pi share one class
        // each and receive the exact type; any type not listed here yields null.
        switch (type) {
            case RELEASED:
                return new Controller(l_inst, l_wobj);
            case PC:
                return new PC(l_inst, l_wobj);
            case CLOUD:
                return new Cloud(l_inst, l_wobj);
            case ORANGEPI_ZERO:
            case ORANGEPI_PC:
            case ORANGEPI_PC_PLUS:
                return new OrangePi(l_inst, type, l_wobj);
            case NANOPI_NEO:
            case NANOPI_DUO:
                return new NanoPi(l_inst, type, l_wobj);
            case RASPBERRY_PI_V2:
                return new RaspberryPi(l_inst, type, l_wobj);
            case MOBILE_DEVICE:
                return new MobileDevice(l_inst, l_wobj);
            case BY_CLIENT:
                return new ByClient(l_inst, l_wobj);
            default:
                return null;
        }
    }

    /**
     * Overloads equals with a Controller parameter rather than overriding Object.equals, so
     * collections do not use it; only the type is compared.
     */
    public boolean equals(Controller l_old_controller) {
        boolean equal = true;
        equal &= (type == l_old_controller.get_type());
        // When the types differ and this controller is not RELEASED, the comment and logging flag
        // are copied onto the old controller as a side effect, and set_logging also switches
        // remote logging on the log.
        if ((!equal) && (EControllerType.RELEASED != type)) {
            /**
             * Переносим дополнительные настройки в старый контроллер
             */
            l_old_controller.set_comment(comment);
            l_old_controller.set_logging(logging);
        }
        return equal;
    }

    public wObject get_wobjs() throws UnsupportedEncodingException {
        return get_wobjs(false);
    }

    /**
     * Serializes under the same keys the constructor reads, plus the root start time and the
     * project timestamp; the license is included only on request.
     */
    public wObject get_wobjs(boolean l_with_license) throws UnsupportedEncodingException {
        wObject result = new wObject();
        result.add(new wNumber(wDict.SERIAL, serial));
        result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        result.add(new wString(wDict.COMMENT, comment));
        result.add(new wNumber(wDict.START, root_inst.get_start_timestamp()));
        // A missing project gives a timestamp of 0 instead of failing.
        long timestamp = (null == root_inst.getConfig().getProject() ? 0 :
                root_inst.getConfig().getProject().get_timestamp());
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        if (l_with_license) {
            result.add(new wBytes(wDict.LICENSE, license));
        }
        result.add(new wNumber(wDict.LOGGING, logging));
        return result;
    }

    public void enable() {
        // Starts every detector of every interface type; an exception from start is not caught
        // here.
        for (HashSet<InterfaceDetector> ids : detectors.values()) {
            for (InterfaceDetector id : ids) {
                id.start();
            }
        }
    }

    @Override
    public void disable() {
        // A failure in the parent's disable is logged and does not stop the detectors and
        // interrogators from being shut down.
        try {
            super.disable();
        } catch (Exception ex) {
            inst.log(ex);
        }
        for (HashSet<InterfaceDetector> ids : detectors.values()) {
            for (InterfaceDetector id : ids) {
                // Each detector is disabled in its own try block, so one failure does not leave
                // the rest running.
                try {
                    id.disable();
                } catch (Exception ex) {
                    inst.log(ELogType.ERR, ex);
                }
            }
        }
        // Iterates over a copy of the keys so the map is not read through a live key view while
        // interrogators are disabled.
        for(String key : new LinkedList<>(interrogators.keySet())) {
            interrogators.get(key).disable();
        }
        // Both maps are emptied after every interrogator is disabled, so no gateway uid still
        // points to a stopped interrogator.
        interrogators_by_gateway_uid.clear();
        interrogators.clear();
    }
    
    /**
     * 
     * @param l_uniq_iface_info
     * @param l_real_iface      - used only if the interrogator is created
     * @param l_gateway_uids - if not null, then put into map gateway_uid -> interrogator
     * @return the created interrogator, or null if it already existed
     */
    public Interrogator add_interrogator(String l_uniq_iface_info, RealInterface l_real_iface, HashSet<String> l_gateway_uids) {
        // Reuses an existing interrogator for the key and creates one only when the key is new; a
        // new one is neither started nor checked for interface init here. The result is null for a
        // reused one, even though gateway uids are still linked to it.
        Interrogator result = null;
        Interrogator interrogator = interrogators.get(l_uniq_iface_info);
        if(null == interrogator) {
            interrogator = new Interrogator(root_inst, l_uniq_iface_info, l_real_iface);
            interrogators.put(l_uniq_iface_info, interrogator);
            result = interrogator;
        }
        if(null != l_gateway_uids) {
            for(String gateway_uid : l_gateway_uids) {
                // Each gateway uid maps to this interrogator, replacing any earlier mapping for
                // that uid, and a gateway found in the project is initialised with it.
                interrogators_by_gateway_uid.put(gateway_uid, interrogator);
                Gateway gateway = root_inst.getConfig().getProject().get_gateway_by_uid(gateway_uid);
                if(null != gateway) {
                    gateway.init(interrogator);
                }
            }
        }
        return result;
    }
    
    public Interrogator remove_interrogator(String l_iface_id) {
        Interrogator interrogator = interrogators.remove(l_iface_id);
        if(null != interrogator) {
            // Scans a copy of the reverse map's keys and removes each uid that points to the
            // removed object, compared by identity, so no stale gateway link remains.
            for(String gateway_uid : new ArrayList<>(interrogators_by_gateway_uid.keySet())) {
                Interrogator tmp = interrogators_by_gateway_uid.get(gateway_uid);
                if((null != tmp) && (tmp == interrogator)) {
                    interrogators_by_gateway_uid.remove(gateway_uid);
                }
            }
        }
        return interrogator;
    }
    
    public Interrogator get_interrogator_by_gateway_uid(String l_gateway_uid) {
        return interrogators_by_gateway_uid.get(l_gateway_uid);
    }
    
    /**
     * Returns the interrogator serving the given root gateway and creates and starts one when none
     * exists for its key; null on an unknown owner interface or a failed interface init.
     */
    public Interrogator add_interrogator(Gateway rootGateway) {
        /**
         * Интерфейс нулевого шлюза
         */
        if(null == rootGateway) {
            // A null gateway selects a single shared "system" interrogator with no real interface,
            // created and started on the first call only.
            String uniqKey = "system";
            Interrogator interrogator = interrogators.get(uniqKey);
            if(null == interrogator) {
                interrogator = new Interrogator(root_inst, uniqKey, null);
                interrogators.put(uniqKey, interrogator);
                interrogator.start();
            }
            return interrogator;
        } else {
            CntrInterface oiface = root_inst.getConfig().getProject().get_controller_ifaces().get(rootGateway.get_owner_iface_id());
            if(null != oiface) {
                int[] upt_ids = oiface.get_upt_ids();
                // Key example: interface string "X", upt ids [1, 2] and params {1: "a", 2: "b"}
                // give "X:a:b"; a missing param is logged and skipped, so {1: "a"} gives "X:a".
                StringBuilder uniq_key = new StringBuilder();
                uniq_key.append(oiface.toString());
                if(null != upt_ids) {
                    for(int upt_id : upt_ids) {
                        String param_value = null == rootGateway.get_iface_info() ? null : rootGateway.get_iface_info().get_params_map().get(upt_id);
                        if(null != param_value) {
                            uniq_key.append(":");
                            uniq_key.append(param_value);
                        } else {
                            inst.log(ELogType.ERR, toString(), "absent upt id:"+Integer.toString(upt_id)+" for iface:"+oiface.toString());
                        }
                    }
                }
                Interrogator interrogator = interrogators.get(uniq_key.toString());
                // Gateways with the same key share one interrogator; an existing one is returned
                // without calling init on this gateway.
                if(null == interrogator) {
                    RealInterface real_iface = get_real_iface(oiface.get_type(), oiface.get_num());
                    // A type without a real interface counts as UNSUPPORTED, and a null iface info
                    // passes null params to init.
                    EProcResult epr = (null == real_iface ? EProcResult.UNSUPPORTED : real_iface.init(null == rootGateway.get_iface_info() ? null : rootGateway.get_iface_info().get_params_map()));
                    // Only a successful init creates, registers, links and starts the
                    // interrogator; otherwise the method returns null and nothing is stored.
                    if(EProcResult.OK == epr) {
                        interrogator = new Interrogator(root_inst, uniq_key.toString(), real_iface);
                        interrogators.put(uniq_key.toString(), interrogator);
                        rootGateway.init(interrogator);
                        interrogator.start();                    
                    }
                }
                return interrogator;
            } else {
                inst.log(ELogType.ERR, toString(), "unsupported controller's interface, out_iface_id:"+rootGateway.get_owner_iface_id());
                return null;
            }
        } 
    }
        
    public Interrogator add_interrogator(CntrInterface l_oiface, InterfaceInfo l_iface_info, RealInterface l_real_iface) {
        int[] upt_ids = null;
        StringBuilder uniq_key = new StringBuilder();
        boolean no_iface = false;
        // All three arguments must be non-null to build an interface key; if any is null,
        // everything shares the "NO_IFACE" key.
        if((null != l_oiface) && (null != l_iface_info) && (null != l_real_iface)) {
            upt_ids = l_oiface.get_upt_ids();
            uniq_key.append(l_oiface.toString());
            if(null != upt_ids) {
                for(int upt_id : upt_ids) {
                    String param_value = l_iface_info.get_params_map().get(upt_id);
                    if(null != param_value) {
                        uniq_key.append(":");
                        uniq_key.append(param_value);
                    } else {
                        inst.log(ELogType.ERR, toString(), "absent upt id:"+Integer.toString(upt_id)+" for iface:"+l_oiface.toString());
                    }
                }
            }
        } else {
            uniq_key.append("NO_IFACE");
            no_iface = true;
        }
        Interrogator interrogator = null;
        // The real interface is initialised before the key lookup, so a call with an existing key
        // still runs init; a null real interface counts as OK.
        EProcResult epr = (null == l_real_iface ? EProcResult.OK : l_real_iface.init(null == l_iface_info ? null : l_iface_info.get_params_map()));
        if(EProcResult.OK == epr) {
            interrogator = interrogators.get(uniq_key.toString());
            if(null == interrogator) {
                // A new interrogator gets 4 as its last constructor argument under NO_IFACE and 1
                // otherwise.
                interrogator = new Interrogator(root_inst, uniq_key.toString(), l_real_iface, no_iface ? 4 : 1);
                interrogators.put(uniq_key.toString(), interrogator);
                interrogator.start();
            }
        }
        return interrogator;
    }
    
    /**
     * Creates a new real interface object on each call; nothing is cached. SERVER_BRIDGE is
     * created only when this controller is not BY_CLIENT, and other types give null.
     */
    public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num) {
        RealInterface result = null;
        try {
            switch(l_type) {
                case USB:{
                    result = new USB(root_inst);
                    break;
                }
                case TCP_IP:{
                    result = new TCP_IP(root_inst);
                    break;
                }
                case UDP_IP:{
                    result = new UDP_IP(root_inst);
                    break;
                }
                default:
                    if((EControllerType.BY_CLIENT != type) && (EInterfaceType.SERVER_BRIDGE == l_type)) {
                        result = new ServerBridge(root_inst);
                    }
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            inst.log(ELogType.ERR, ex);
        }
        return result;
    }
    
    public LinkedList<ServiceInstance> get_service_instances(Integer l_vendor_id, Integer l_device_id) {
        LinkedList<ServiceInstance> result= new LinkedList<>();
        // Iterates over a copy of the project's services; a null vendor or device id matches every
        // service, and services without an instance are skipped.
        for(Service service : new LinkedList<>(root_inst.getConfig().getProject().get_services().values())) {
            if(
                ((null == l_vendor_id) || (service.get_vendor_id() == l_vendor_id)) && 
                ((null == l_device_id) || (service.get_device_id() == l_device_id))
            ) {
                ServiceInstance si = service.get_instance();
                if(null != si) {
                    result.add(si);
                }
            }
        }
        return result;
    }
     
    public HashMap<EInterfaceType, HashSet<InterfaceDetector>> get_detectors() { return detectors; }

    public Long get_serial() {
        return serial;
    }

    public String get_comment() {
        return comment;
    }

    public void set_comment(String l_comment) {
        comment = l_comment;
    }

    public boolean is_logging() {
        return logging;
    }

    /**
     * Keeps the flag and the log's remote logging in step; a bare field write would leave the log
     * unchanged.
     */
    public void set_logging(boolean l_logging) {
        logging = l_logging;
        root_inst.get_log().set_remote_logging(l_logging);
    }

    public EControllerType get_type() {
        return type;
    }

    public byte[] get_license() {
        return license;
    }

    public void set_license(byte[] l_license) {
        license = l_license;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * GPIO is not available at this level: open and close report UNSUPPORTED, set does nothing and
     * get always returns false.
     */
    public EProcResult gpio_open(int l_num, EGPIOMode l_mode) {
        return EProcResult.UNSUPPORTED;
    }

    public void gpio_set(int l_num, boolean l_state) {
    }

    public boolean gpio_get(int l_num) {
        return false;
    }

    public EProcResult gpio_close(int l_num) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
