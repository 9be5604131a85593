/*
 * Represents one configured device in a project, built from a wObject and then connected to a
 * loaded device library instance. parse creates a Device, or a ScenarioBlockerDevice, for each
 * entry. init resolves the library instance and attaches it either straight to a controller
 * interface or through the topmost gateway of its chain. inquiry_request then queues the device on
 * an Interrogator. Results reach the shared datashot through set_datashot, inquiry or the
 * asynchronous handler. Commands and schedules live in a CommandsContainer looked up by device id
 * in a static map, so a Device rebuilt with the same id takes over the same container.
 */
package ru.p5277.controller.base.local;

import c5277_configuration.ConfigurationRecord;

import calnera.DeviceHandler;
import calnera.Packet;
import calnera.Utils;
import calnera.enums.EActionEventType;
import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;
import calnera.enums.EInterrogatePeriod;
import calnera.enums.ELogType;
import calnera.enums.ENetworkStatus;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.events.ActionEvent;
import calnera.events.ArchEvent;
import calnera.events.CommandEvent;
import calnera.events.Event;
import calnera.events.EventEvent;
import calnera.events.StartEvent;
import calnera.instances.BridgeInstance;
import calnera.instances.DeviceESInstance;
import calnera.instances.DeviceEvInstance;
import calnera.instances.DeviceInstance;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimerTask;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.enums.EAggregationEvent;
import ru.p5277.controller.base.enums.EAggregationPeriod;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EDeviceType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.enums.EUIDeviceMode;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByDevice;
import ru.p5277.controller.base.local.commands.CommandByScenario;
import ru.p5277.controller.base.local.commands.CommandsContainer;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.ServerBridge;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Device extends CommonDevice {
    /**
     * Shared by every Device and keyed by id. The constructor reuses an existing entry, so queued
     * commands and schedule tasks carry over to a new Device object for the same id.
     */
    private final static HashMap<Long,CommandsContainer> commands_by_device_id = new HashMap();

    private Location location;
    private DeviceType type;
    private Long placeId; // Место размещения = ID помещения
    private String name;
    
    private EInterrogatePeriod interrogatePeriod; 
    private EAggregationPeriod aggregationPeriod;
    private EAggregationEvent aggregationEvent;
    private String icon;
    
    private Gateway root_gateway = null;
    
    private boolean disabled;
    private long inq_timestamp;
    private boolean extrascan;
    
    private long before_conn_delay;
    private long after_conn_delay;
    
    private EUIDeviceMode mode;
    
    /**
     * Assigned in init. get_interrogator may return a different one when the root gateway is
     * plug-and-play.
     */
    private Interrogator interrogator = null;
    
    private Datashot datashot;
    private CommandsContainer commands = null;

    /**
     * Replies pulled from a bridge instance. Every access synchronises on this list, because
     * bridge_communicate, get_datapackets_copy and remove_datapackets can be called from different
     * threads.
     */
    private final LinkedList<Datapacket> datapackets = new LinkedList();
    /**
     * Events queued by inquiry and consumed by pullActionEvents. The queue is capped in inquiry so
     * it cannot grow without limit.
     */
    private LinkedList<ActionEvent> actionEvents = new LinkedList();
    
    private HashMap<Integer,ConfigurationRecord> crs = null;

    private String uid = null;

    /**
     * Set when the device is handed to an interrogator and cleared by set_datashot, so it reports
     * whether an inquiry result is still outstanding.
     */
    private boolean inquiring = false;
    
    /**
     * While true, inquiry_request publishes a LIMIT status instead of polling the device.
     */
    private boolean limit = false;
    
    /**
     * currentTimeMillis value of the last frequent tick that was upgraded to a full inquiry. Used
     * only for devices whose interrogatePeriod is not BY_LOCATION.
     */
    private long last_inquiry = 0;
    
    /**
     * Taken from the most recent StartEvent returned by the instance.
     */
    private long start_timestamp = 0;
    
    public Device(c5277_instance l_root_inst,Project l_project,Location l_location,wObject l_wobj,HashMap<String, Device> l_pnps)  throws Exception {
        super(l_root_inst,l_project,l_wobj);
        
        // Defaults are assigned first, and the optional keys below only override them when
        // present. mode in particular must already be non-null before set_mode runs, because
        // set_mode compares against it.
        interrogatePeriod = EInterrogatePeriod.BY_LOCATION;
        aggregationPeriod = EAggregationPeriod.BY_LOCATION;
        aggregationEvent = EAggregationEvent.DISABLED;
        icon = "default";
        
        inq_timestamp = 0;
        extrascan = false;
        disabled = false;
    
        before_conn_delay = 0;
        after_conn_delay = 0;
        
        mode = EUIDeviceMode.SCENARIOS;
            
        location = l_location;
            
        datashot = new Datashot(l_root_inst);
        
        // Reuses the container of a previous Device with the same id, if there was one.
        commands = commands_by_device_id.get(super.id);
        if(null == commands) {
            commands = new CommandsContainer(l_root_inst);
            commands_by_device_id.put(super.id, commands);
        }

        int type_id = l_wobj.get(wDict.TYPE_ID).getInteger();
        type = project.get_dev_types().get(type_id);

        name = l_wobj.get(wDict.NAME).getString();
        icon = l_wobj.get(wDict.ICON).getString();
        
        placeId = l_wobj.get(wDict.PLACE_ID).getLong();
        disabled = l_wobj.get(wDict.DISABLED).getBoolean();
        
        if(l_wobj.contains(wDict.INTERROGATE_PERIOD_ID))
            interrogatePeriod = EInterrogatePeriod.fromInt(l_wobj.get(wDict.INTERROGATE_PERIOD_ID).getInteger());

        if(l_wobj.contains(wDict.AGGREGATION_PERIOD_ID))
            aggregationPeriod = EAggregationPeriod.fromInt(l_wobj.get(wDict.AGGREGATION_PERIOD_ID).getInteger());

        if(l_wobj.contains(wDict.AGGREGATION_EVENT_ID))
            aggregationEvent = EAggregationEvent.fromInt(l_wobj.get(wDict.AGGREGATION_EVENT_ID).getInteger());

        // A present but null MODE value falls back to SCENARIOS. A real value goes through
        // set_mode, so ids below MANUAL are raised to MANUAL, and a switch into SCENARIOS resets
        // scenario triggers.
        if(l_wobj.contains(wDict.MODE)) {
            if(null != l_wobj.get(wDict.MODE).getInteger())
                set_mode(EUIDeviceMode.fromInt(l_wobj.get(wDict.MODE).getInteger()));
            else
                mode = EUIDeviceMode.SCENARIOS;
        }

        if(l_wobj.contains(wDict.EXTRASCAN))
            extrascan = l_wobj.get(wDict.EXTRASCAN).getBoolean();

        // Registers the device by its UID in the caller's map; a later device with the same UID
        // replaces the earlier entry.
        if((null != get_uid()) && !get_uid().isEmpty())
            l_pnps.put(get_uid(), this);
        
        // The parameter is parsed as an integer of milliseconds and used by Thread.sleep in
        // connect. A missing or unparsable value leaves the delay at 0, which means no pause.
        try {
            Param tmp = get_param_by_type(EParamType.BEFORE_CONNECT_DELAY);
            if (null != tmp)
                before_conn_delay = Integer.parseInt(tmp.get_value());
        }
        catch (Exception ex) {}
        
        try {
            Param tmp = get_param_by_type(EParamType.AFTER_CONNECT_DELAY);
            if (null != tmp)
                after_conn_delay = Integer.parseInt(tmp.get_value());
        }
        catch (Exception ex) {}
    }

    /**
     * Builds one item per DEVICES entry. Vendor 0 together with the SCENARIO_BLOCKER device id
     * selects the ScenarioBlockerDevice subclass; everything else becomes a plain Device.
     */
    public static ProjectItemsContainer parse(c5277_instance l_root_inst,wObject l_wobj,Project l_project,Location l_location,HashMap<String, Device> l_pnps) throws Exception {
        ProjectItemsContainer<Device> result = new ProjectItemsContainer(l_root_inst);
        
        for (wObject witem : l_wobj.get(wDict.DEVICES).getItems()) {
            int device_id = witem.get(wDict.DEVICE_ID).getInteger();
            int vendor_id = witem.get(wDict.VENDOR_ID).getInteger();
            
            Device item = null;
            
            if(0 == vendor_id && EDeviceType.SCENARIO_BLOCKER.get_id() == device_id)
                item = new ScenarioBlockerDevice(l_root_inst, l_project, l_location,witem,l_pnps);
            else
                item = new Device(l_root_inst,l_project,l_location,witem, l_pnps);
            
            result.put(item.getId(), item);
        }
        
        return result;
    }
    
    /**
     * Writes back the same keys the constructor reads, so the output can be parsed again into an
     * equivalent device. A null mode is written as a null number.
     */
    @Override
    public wObject get_wobjs() throws Exception {
        wObject result = super.get_wobjs();
        
        result.add(new wNumber(wDict.TYPE_ID,(long)type.get_id()));
        result.add(new wString(wDict.NAME,name));
        result.add(new wString(wDict.ICON,icon));
        result.add(new wNumber(wDict.PLACE_ID,placeId));
        result.add(new wNumber(wDict.DISABLED,disabled));
        result.add(new wNumber(wDict.INTERROGATE_PERIOD_ID,interrogatePeriod.get_id()));
        result.add(new wNumber(wDict.AGGREGATION_PERIOD_ID,aggregationPeriod.get_id()));
        result.add(new wNumber(wDict.AGGREGATION_EVENT_ID,aggregationEvent.get_id()));
        result.add(new wNumber(wDict.MODE,(null == mode)?null:mode.get_id()));
        result.add(new wNumber(wDict.EXTRASCAN,extrascan));
                
        return result;
    }
    
    /**
     * Returns the current measurements of the device, tagged with its id.
     */
    public wObject get_data_wobj() throws Exception {
        wObject result = new wObject();

        datashot.get_wobj(result);
        result.add(new wNumber(wDict.ID,id));
        return result;
    }
    
    /**
     * Does nothing once initialized is set. A failed attempt leaves the flag false, so
     * inquiry_request calls init again on the next request.
     */
    public void init() {
        if(this.initialized)
            return;
        
        root_inst.log(ELogType.ERR, this.toString(), "init...");
        
        if((null == this.instance)) {
                // The library id packs the vendor into the high 16 bits and the device into the
                // low 16 bits. For example, vendor 2 with device 5 gives 2*65536+5 = 131077. A
                // vendor-0 SCENARIO_LAUNCHER needs no library and is marked initialized with no
                // instance.
                if(0 == this.vendor_id) {
                    EDeviceType edt = EDeviceType.fromInt(this.device_id);
                    switch(edt) {
                        case SCENARIO_LAUNCHER:
                            this.initialized = true;
                            break;
                        default:
                            long lib_id = this.vendor_id*65536 + this.device_id;
                            this.instance = root_inst.get_loader().create_instance(EContentType.DEVICE_LIBRARY,lib_id,root_inst.get_loader().getDeviceStorage(lib_id),root_inst);
                            break;
                    }
                }
                else {
                    long lib_id = this.vendor_id*65536 + this.device_id;
                    this.instance = root_inst.get_loader().create_instance(EContentType.DEVICE_LIBRARY,lib_id,root_inst.get_loader().getDeviceStorage(lib_id),root_inst);
                }
            
                if ((null == this.instance) && (0 != this.vendor_id) && (EDeviceType.SCENARIO_LAUNCHER.get_id() != this.device_id) && (EDeviceType.SCENARIO_BLOCKER.get_id() != this.device_id))
                    root_inst.log(ELogType.ERR, this.toString(), "absent instance library");
            }
            
            if(null != this.instance) {
                Gateway parent_gateway = (null == this.gateway_id)?null:project.get_gateway(this.gateway_id);
                
                // Climbs to the topmost gateway. If a device sits under G3, whose parent is G2,
                // whose parent is G1 with no parent, then root_gateway becomes G1 while
                // parent_gateway stays G3.
                Gateway tmp = parent_gateway;
                while((null != tmp) && (null != tmp.get_parent_gateway()))
                    tmp = tmp.get_parent_gateway();

                this.root_gateway = tmp;
                
                if(null == this.root_gateway) { // Нет шлюза, керуемся подключать через локальный интерфейс
                    root_inst.log(ELogType.ERR, this.toString(), "direct connect to controller");
                    CntrInterface owner_iface = project.get_controller_ifaces().get(this.owner_iface_id);
                    this.iface = (null == owner_iface)?null:project.get_controller().get_real_iface(owner_iface.get_type(), owner_iface.get_num());
                    
                    // A ServerBridge interface receives a back reference to this device.
                    if((null != this.iface) && (this.iface instanceof ServerBridge))
                        ((ServerBridge)this.iface).set_device(this);

                    this.interrogator = project.get_controller().add_interrogator(owner_iface, this.iface_info, (RealInterface)this.iface);
                    
                    EProcResult epr = ((DeviceInstance)this.instance).init(project.get_controller(),this.iface,get_params_map());
                    
                    root_inst.log(ELogType.ERR, this.toString(), "instance init:" + epr.toString());
                            
                    // The event receiver is registered only when init returned OK or SENSELESS.
                    if(((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr)) && (this.instance instanceof DeviceEvInstance))
                        ((DeviceEvInstance)this.instance).receiver_init(handler);

                    // UNSUPPORTED also counts as success. The instance is disconnected right after
                    // init, so each later inquiry has to connect again. Any other result leaves
                    // the device uninitialized.
                    if((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr) || (EProcResult.UNSUPPORTED == epr)) {
                        ((DeviceInstance)this.instance).disconnect();
                        this.initialized = true;
                    }
                }
                else {
                    // Behind a gateway, the interrogator belongs to the root gateway. The direct
                    // parent gateway is initialized lazily with that interrogator.
                    this.interrogator = project.get_controller().add_interrogator(this.root_gateway);
                    
                    if(!parent_gateway.is_initialized()) {
                        parent_gateway.init(this.interrogator);
                    }
                    
                    if(parent_gateway.is_initialized()) {
                            try {

                            root_inst.log(ELogType.ERR, this.toString(), "init (gateway is ok)");
                            GatewayInterface owner_iface = project.get_gateway_ifaces().get(this.owner_iface_id);
                            // The device interface is obtained from the parent gateway instance,
                            // using the owner interface number and this device's interface type,
                            // number and parameters.
                            this.iface = parent_gateway.get_instance().get_next_iface(owner_iface.get_num(),this.iface_info.get_type(),this.iface_info.get_num(),this.iface_info.get_params_map());

                            root_inst.log(ELogType.DBG, this.toString(), "got next iface:" + ((null == this.iface)?"null":this.iface.toString()) + ", info:" + this.iface_info.toString());
                            EProcResult epr = ((DeviceInstance)this.instance).init(parent_gateway.get_instance(),this.iface,get_params_map());
                                    
                            root_inst.log(ELogType.ERR, this.toString(), "instance init:" + epr.toString());
                            
                            // If an exception is thrown before this assignment, initialized stays
                            // false and the exception is only logged.
                            this.initialized = ((EProcResult.OK == epr)||(EProcResult.SENSELESS == epr) || (EProcResult.UNSUPPORTED == epr));
                            
                            root_inst.log(ELogType.ERR, this.toString(), "initialized:" + Boolean.toString(this.initialized));
                            
                            if(((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr)) && (this.instance instanceof DeviceEvInstance))
                                ((DeviceEvInstance)this.instance).receiver_init(handler);
                        } catch (Exception ex) {
                            root_inst.log(ELogType.ERR, this.toString(),ex);
                        }
                    }
                    else
                        root_inst.log(ELogType.ERR, this.toString(), "gateway instance not initialized");
                }
            }
    }
    
    public void inquiry_request(boolean l_frequent) {
        inquiry_request(l_frequent,false);
    }
    
    /**
     * l_frequent marks a light periodic tick. l_forced is passed unchanged to the interrogator.
     */
    public void inquiry_request(boolean l_frequent,boolean l_forced) {
        boolean frequent = l_frequent;
        
        // For a device with its own period, a frequent tick becomes a full inquiry once period
        // minus INQUIRY_TICK has elapsed. For example, if get_period() returns 60000 and
        // INQUIRY_TICK is 1000, a tick 59000 ms or more after the last upgrade is treated as full.
        if(frequent && (EInterrogatePeriod.BY_LOCATION != interrogatePeriod)) {
            long inquiry = System.currentTimeMillis();
            if(inquiry - this.last_inquiry >= (this.interrogatePeriod.get_period() - Project.INQUIRY_TICK)) {
                this.last_inquiry = inquiry;
                frequent = false;
            }
        }
        
        // Under a limit a fresh datashot with LIMIT status is published. A BY_CLIENT controller
        // only notifies the measures handler, so the stored datashot and the inquiring flag stay
        // unchanged.
        if(this.limit) {
            Datashot datashot = new Datashot(root_inst);
            datashot.set_network_status(ENetworkStatus.LIMIT);
            
            if(EControllerType.BY_CLIENT != this.project.get_controller().get_type()) {
                this.set_datashot(datashot);
                
                root_inst.getCommunicator().force(); // Отправим сразу же выбранные данные по сети, если контроллер интегрирован с сервером.
            }
            else {
                InformEventHandler me_handler = root_inst.get_me_handler();
                if(null != me_handler)
                    me_handler.measures_event(id,datashot.get_full_measures());
            }
        }
        else {
            // Disabled devices are neither initialized nor polled.
            if(!disabled) {
                if(!this.initialized) {
                    root_inst.log(ELogType.INF, this.toString(), "init by inquiry request");
                    init();
                }

                boolean success = true;
                if(this.initialized) {
                    // Scenario launcher and blocker devices have no hardware, so they are simply
                    // marked OK.
                    if(0 == this.vendor_id && (EDeviceType.SCENARIO_LAUNCHER.get_id() == this.device_id || EDeviceType.SCENARIO_BLOCKER.get_id() == this.device_id))
                        this.datashot.set_network_status(ENetworkStatus.OK);
                    else {
                        // Frequent ticks skip devices whose last status was OK. Full requests, and
                        // devices in any other status, are queued on the interrogator.
                        if((ENetworkStatus.OK != this.datashot.get_network_status()) || !frequent) {
                            root_inst.log(ELogType.INF, this.toString(), "inquiry request" + (frequent?"(frequent)":""));

                            Interrogator _interrogator = get_interrogator();
                            if(null != _interrogator) {
                                this.inquiring = true;
                                _interrogator.add_device(this,l_forced);
                            }
                            else {
                                root_inst.log(ELogType.INF, this.toString(), "skip inquiry request, absent interrogator");
                                success = false;
                            }
                        }
                    }
                }
                
                // success turns false only when no interrogator is available. A device that stays
                // uninitialized publishes nothing here.
                if(!success) {
                    Datashot datashot = new Datashot(root_inst);
                    datashot.set_network_status(ENetworkStatus.INIT_FAULT);

                    if(EControllerType.BY_CLIENT != this.project.get_controller().get_type()) {
                        this.set_datashot(datashot);

                        root_inst.getCommunicator().force(); // Отправим сразу же выбранные данные по сети, если контроллер интегрирован с сервером.
                    }
                    else {
                        InformEventHandler me_handler = root_inst.get_me_handler();
                        if(null != me_handler)
                            me_handler.measures_event(id,datashot.get_full_measures());
                    }
                }
            }
        }
    }

    public void inquiry_start() {
        root_inst.log(ELogType.INF, this.toString(),"inquiry start, period:" + this.interrogatePeriod.toString());
        init(); // инициализация устройства
    }
    
    /**
     * Returns REJECTED without an instance. Any exception, including an interrupted sleep, becomes
     * FAULT. The configured delays surround the instance connect call.
     */
    public EProcResult connect(boolean l_silent) {
        EProcResult result;
                
        if(null == this.instance) {
            result = EProcResult.REJECTED;
        }
        else {
            try {
                if(0 != this.before_conn_delay) {
                    Thread.sleep(this.before_conn_delay);
                }
                
                result = ((DeviceInstance)this.instance).connect(null);

                if(0 != this.after_conn_delay) {
                    Thread.sleep(this.after_conn_delay);
                }
            }
            catch(Exception ex) {
                result = EProcResult.FAULT;
                root_inst.log(ELogType.ERR, ex);
            }
        }
        
        return result;
    }

    /**
     * Both disconnects and disables the instance, and always returns OK.
     */
    public EProcResult disconnect(boolean l_silent) {
        EProcResult result = EProcResult.OK;
        
        if(null != this.instance) {
            ((DeviceInstance)this.instance).disconnect();
            this.instance.disable();
        }
        
        return result;
    }
    
    /**
     * Fills l_datashot in place and returns the instance result, or REJECTED if there is no
     * instance or the device is not initialized. The events map is filled by the instance
     * alongside the measures.
     */
    public EProcResult inquiry(Datashot l_datashot) {
        EProcResult result = EProcResult.REJECTED;
        if((null != this.instance) && this.is_initialized()) {
            HashMap<Integer,Event> events = new HashMap();
            // Passes the current time delta from root_inst to the instance before inquiring.
            this.instance.update_time_delta(this.root_inst.get_time_delta());
            result = this.instance.inquire(l_datashot.get_measures(),events);
            
            // Если не определен режим, то передаем текущий локальный.
            if((EProcResult.OK == result) && (null == l_datashot.get_measures().get(EIntMeasureType.MODE.get_id())))
                l_datashot.get_measures().put(EIntMeasureType.MODE.get_id(), this.mode.get_id());

            // Each event type is routed to its own consumer: the action queue, the start
            // timestamp, the shared command container, or the datashot archive and event lists.
            for(Event event:events.values()) {
                root_inst.log(ELogType.INF, this.toString(), "Got event:" + event.toString());
                if(event instanceof ActionEvent) {
                    synchronized(this.actionEvents) {
                        // The oldest event is dropped only when the size exceeds 128 before
                        // adding. A queue of 128 grows to 129, and a queue of 129 drops one and
                        // returns to 129, so it holds at most 129 events.
                        if(this.actionEvents.size() > 128) // не даем прорастать длинной очереди
                            this.actionEvents.poll();
                        
                        this.actionEvents.add((ActionEvent)event);
                    }
                } else if(event instanceof StartEvent) {
                    start_timestamp = ((StartEvent)event).get_timestamp();
                } else if(event instanceof CommandEvent) {
                    // A command raised by the device is wrapped as a CommandByDevice and queued in
                    // the shared container.
                    commands.add(new CommandByDevice(root_inst,this.id,(CommandEvent)event,true),false);
                } else if(event instanceof ArchEvent) {
                    l_datashot.add_arch_measures((ArchEvent)event);
                } else if(event instanceof EventEvent) {
                    l_datashot.add_event((EventEvent)event);
                } else
                    root_inst.log(ELogType.ERR, this.toString(), "Unknown event type, " + event.toString());
            }
        }
        
        return result;
    }
    
    /**
     * SET_MODE reads the mode id from the first parameter byte as an unsigned value and applies it
     * locally. It is then still forwarded to the instance. Other commands are gated by the current
     * mode: scenario commands need at least SCENARIOS, and every other command needs at least
     * REMOTE.
     */
    public EProcResult exec(Command l_command) {
        if(ECommandType.SET_MODE == l_command.getType())
            set_mode(EUIDeviceMode.fromInt(l_command.get_param()[0] & 0xFF));
        else if(((l_command instanceof CommandByScenario) && (EUIDeviceMode.SCENARIOS.get_id() > mode.get_id())) || (EUIDeviceMode.REMOTE.get_id() > mode.get_id()))
            return EProcResult.REJECTED;
        
        if((null != this.instance) && this.is_initialized())
            try {
                EProcResult result = this.instance.exec(l_command.getType(),l_command.get_channel_num(),l_command.get_param());
                // A device that does not support SET_MODE still reports OK, because the mode was
                // already set locally.
                return ((EProcResult.UNSUPPORTED == result) && (ECommandType.SET_MODE == l_command.getType()))?EProcResult.OK:result;
            } catch (Exception e) {
                root_inst.log(ELogType.ERR, this.toString(), e);
                return EProcResult.FAULT;
            }
        
        return EProcResult.REJECTED;
    }
    
    /**
     * Returns false unless the initialized instance is a DeviceESInstance.
     */
    public boolean touch() {
        if((null != this.instance) && this.is_initialized() && (this.instance instanceof DeviceESInstance))
            return ((DeviceESInstance)this.instance).touch();
        
        return false;
    }
    
    /**
     * Sends the packet to a bridge instance and immediately pulls any reply. Only non-empty
     * replies are queued for get_datapackets_copy.
     */
    public void bridge_communicate(Datapacket l_datapacket) {
        if((null != this.instance) && this.is_initialized() && (this.instance instanceof BridgeInstance)) {
            
            root_inst.log(ELogType.INF, this.toString(),">>>" + new String(l_datapacket.get_data()) + "[" + Utils.printHexBinary(l_datapacket.get_data()) + "]");
            ((BridgeInstance)this.instance).tx_add(l_datapacket.get_data());

            byte[] data = ((BridgeInstance)this.instance).rx_pull();
            if((null != data) && (0 != data.length))
                synchronized(this.datapackets) {
                    this.datapackets.add(new Datapacket(0,data));
                }
        }
    }
    
    public boolean get_enabled() {
        return !disabled;
    }
    
    public Datashot get_datashot() {
        return this.datashot;
    }
    
    /**
     * Replacing the datashot marks the pending inquiry as finished.
     */
    public void set_datashot(Datashot l_datashot) {
        this.datashot = l_datashot;
        this.inquiring = false;
    }
    
    public void add_commands(Collection<Command> l_commands) {
        this.commands.addAll(l_commands);
    }
    
    public void add_command(Command l_command) {
        this.commands.add(l_command);
    }
    
    public CommandsContainer get_commands_container() {
        return this.commands;
    }
    
    public boolean get_extrascan() {
        return this.extrascan;
    }

    public DeviceType get_type() {
        return this.type;
    }

    public long get_inq_timestamp() {
        return this.inq_timestamp;
    }
    
    public void set_inq_timestamp(long l_timestamp) {
        this.inq_timestamp = l_timestamp;
    }

    public DeviceInstance get_instance() {
        return (DeviceInstance)this.instance;
    }
    
    public EUIDeviceMode get_mode() {
        return this.mode;
    }
    
    /**
     * Parameter layout: byte 0 is the begin command type, bytes 1–4 the begin delay, byte 5 the
     * end command type, bytes 6–9 the end delay, and any remaining bytes the SET_VALUE value.
     * Fewer than 10 bytes returns INVALID_DATA.
     */
    public EProcResult schedule(Command l_command) {
        EProcResult result = EProcResult.OK;

        if(null != l_command.get_param() && (10 <= l_command.get_param().length)) { // begin_type + begin_delay + end_type + end_delay (+ value)
            try {
                ECommandType begin_ect = ECommandType.fromInt(l_command.get_param()[0] & 0xFF);
                ECommandType end_ect = ECommandType.fromInt(l_command.get_param()[5] & 0xFF);
                
                // ByteBuffer reads big-endian by default, and the mask turns the delay into an
                // unsigned value. For example, bytes 00 00 EA 60 give 60000, which the task
                // description prints as 60s.
                ByteBuffer bb = ByteBuffer.wrap(l_command.get_param(), 1, 4);
                long begin_delay = (long)bb.getInt() & 0xFFFFFFFFL;
                bb = ByteBuffer.wrap(l_command.get_param(), 6, 4);
                long end_delay = (long)bb.getInt() & 0xFFFFFFFFL;

                byte param[] = null;
                // A 13-byte parameter with a SET_VALUE begin type yields a 3-byte value. Any other
                // begin type is sent without a value.
                if(ECommandType.SET_VALUE == begin_ect && (10 < l_command.get_param().length)) {
                    param = new byte[l_command.get_param().length - 10];
                    System.arraycopy(l_command.get_param(), 10, param, 0, param.length);
                }

                final Command begin_cmd = new Command(root_inst,ECommandSource.SCHEDULE,begin_ect,l_command.get_device_id(),l_command.get_channel_num(),param,0);
                // CANCEL as the end type means no end task is scheduled.
                final Command end_cmd = (ECommandType.CANCEL != end_ect)?new Command(root_inst,ECommandSource.SCHEDULE,end_ect,l_command.get_device_id(),l_command.get_channel_num(),null,0):null;

                // Captured because inside the TimerTask, this refers to the task. The task's
                // toString, which the run methods log, uses it to describe the device and both
                // delays.
                Device device = this;
                
                commands.add_schedule_task(l_command.get_channel_num(), new TimerTask() {
                    public void run() {
                        root_inst.log(ELogType.INF, this.toString(), "schedule activated");
                        // When the begin task fires, it queues the begin command and requests a
                        // full inquiry so the effect is read back.
                        commands.add(begin_cmd, true);
                        
                        inquiry_request(false);
                    }
                    
                    public String toString() {
                        return device.toString() + " " + begin_cmd.toString() + ":" + Long.toString(begin_delay / 1000) + ((null != end_cmd)?("s. -> " + end_cmd.toString() + ":" + Long.toString(end_delay / 1000) + "s."):"s.");
                    }
                }, begin_delay,(null != end_cmd)?new TimerTask() {
                    public void run() {
                        root_inst.log(ELogType.INF, this.toString(), "schedule done");
                        // The end task clears all schedule tasks of the channel. It sends the end
                        // command only when end_delay is not zero.
                        commands.remove_schedule_tasks(begin_cmd.get_channel_num());
                        if(0 != end_delay) {
                            commands.add(end_cmd, true);
                            
                            inquiry_request(false);
                        }
                    }
                }:null, end_delay);
            }
            catch(Exception ex) {
                root_inst.log(ELogType.ERR, ex);
                result = EProcResult.FAULT;
            }
        }
        else
            result = EProcResult.INVALID_DATA;
        
        return result;
    }
    
    /**
     * Does nothing when the id is unchanged. Ids below MANUAL are raised to MANUAL. Entering
     * SCENARIOS resets the triggers of scenarios that control this device.
     */
    public void set_mode(EUIDeviceMode l_mode) {
        EUIDeviceMode new_mode = l_mode;
        if(mode.get_id() != new_mode.get_id()) {
            mode = ((new_mode.get_id() < EUIDeviceMode.MANUAL.get_id())?EUIDeviceMode.MANUAL:new_mode);

            root_inst.log(ELogType.INF, this.toString(),"Установлен режим " + mode.toString());
            
            if(EUIDeviceMode.SCENARIOS.get_id() == mode.get_id()) {
                Config config = root_inst.getConfig();
                if(null != config) {
                    ScenariosBlock scenarios_block = config.get_scenarios_block();
                    if(null != scenarios_block) {
                        root_inst.log(ELogType.INF, this.toString(),"Сброс триггеров в сецариях управляющих этим устройством");
                        scenarios_block.reset_triggers_by_control_device(this.id);
                    }
                }
            }
        }
    }
    
    /**
     * Returns null, not an empty list, when there is no instance or the device is not initialized.
     * The snapshot is a copy, so packets added after it are kept when the caller passes the
     * snapshot to remove_datapackets.
     */
    public LinkedList<Datapacket> get_datapackets_copy() {
        LinkedList<Datapacket> result = null;
        
        if((null != this.instance) && this.is_initialized())
            synchronized(this.datapackets) {
                if(this.instance instanceof BridgeInstance) {
                    byte[] data = ((BridgeInstance)this.instance).rx_pull();
                    if(null != data) {
                        this.datapackets.add(new Datapacket(0,data));
                    }
                }
                result = new LinkedList(this.datapackets);
            }

        return result;
    }
    
    public void remove_datapackets(LinkedList<Datapacket> l_datapackets) {
        synchronized(this.datapackets) {
            this.datapackets.removeAll(l_datapackets);
        }
    }
    
    /**
     * The parent gateway's state is re-checked on every call. A gateway that loses initialization
     * therefore makes the device report false without its own flag changing.
     */
    @Override
    public boolean is_initialized() {
        Gateway parent_gateway = (null == this.gateway_id)?null:project.get_gateway(this.gateway_id);
     
        return (null == parent_gateway)?this.initialized:(this.initialized & parent_gateway.is_initialized());
    }
    
    /**
     * For a plug-and-play root gateway, the interrogator is looked up by the gateway's UID
     * parameter. The one stored in init is the fallback when there is no UID or no match.
     */
    public Interrogator get_interrogator() {
        Interrogator result = interrogator;
        
        if(null != root_gateway && root_gateway.get_type().is_pnp()) {
            Param param = root_gateway.get_param_by_type(EParamType.UID);
            String _uid = (null == param)?null:param.get_value(); // Не используем переданный для определения подключенного шлюза. Только по UID!!!
            if(null != _uid && !_uid.isEmpty()) {
                Interrogator tmp = project.get_controller().get_interrogator_by_gateway_uid(_uid);
                if(null != tmp)
                    result = tmp;
            }
        }
        
        return result;    
    }
    
    /**
     * Compares only fields that affect connection and polling; a null old object gives false. When
     * they match, the descriptive fields of this new object are copied onto the old one, so the
     * old object is kept with updated labels.
     */
    @Override
    public boolean equals(ProjectItem l_old_obj) throws Exception {
        boolean equal = true;
        Device old_obj = (Device)l_old_obj;
        
        if(null != old_obj) {
            equal &= (((null == gateway_id) && (null == old_obj.get_parent_gateway_id()))||(null != gateway_id && (null != old_obj.get_parent_gateway_id())&& (gateway_id.longValue() == old_obj.get_parent_gateway_id().longValue()))); // Шлюз-уровеным выше.

            equal &= (disabled == old_obj.isDisabled());
            equal &= (mode.get_id() == old_obj.get_mode().get_id());
            equal &= (extrascan == old_obj.get_extrascan());
            equal &= ((null == owner_iface_id) && (null == old_obj.get_owner_iface_id()) || 
                    (null != owner_iface_id) && (null != old_obj.get_owner_iface_id()) && 
                    owner_iface_id.equals(old_obj.get_owner_iface_id()));
            equal &= (interrogatePeriod.get_id() == old_obj.getInterrogatePeriod().get_id());
            
            // Сравнения по всем родительским данным не производим. Обновляем при существовании.
            equal &= (null == iface_info) ? (null == old_obj.get_iface_info()) : iface_info.equals(old_obj.get_iface_info());
            equal &= params.equals(old_obj.get_params());
        }
        else
            equal = false;
        
        if(equal) {
            old_obj.setAggregationPeriod(this.aggregationPeriod);
            old_obj.setAggregationEvent(this.aggregationEvent);
            old_obj.setPlaceId(this.placeId);
            old_obj.setName(this.name);
            old_obj.setComment(this.comment);
            old_obj.setIcon(this.icon);
        }
        
        return equal;
    }

    /**
     * Stops the command container, shuts down the instance and disconnects the interface. It then
     * clears initialized, iface and instance, so a later init creates a fresh instance.
     */
    @Override
    public void disable() {
        root_inst.log("disable for " + this.toString());
        
        this.commands.shutdown();
        
        if(null != instance)
            try {
                ((DeviceInstance)this.instance).shutdown();
            } catch(Exception ex) {
                root_inst.log(ELogType.ERR, ex);
            }
        
        if(null != this.iface)
            this.iface.disconnect();

        this.initialized = false;
        this.iface = null;
        this.instance = null;
    }
    
    private boolean isDisabled() {
        return disabled;
    }

    public void setLimit(boolean limit) {
        this.limit = limit;
        if(limit)
            root_inst.log(ELogType.INF, this.toString(), "LIMITED");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EInterrogatePeriod getInterrogatePeriod() {
        return interrogatePeriod;
    }

    public void setAggregationPeriod(EAggregationPeriod aggregationPeriod) {
        this.aggregationPeriod = aggregationPeriod;
    }

    public void setAggregationEvent(EAggregationEvent aggregationEvent) {
        this.aggregationEvent = aggregationEvent;
    }

    public void setPlaceId(Long placeId) {
        this.placeId = placeId;
    }

    public Long getPlaceId() {
        return placeId;
    }

    void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isInquiring() {
        return inquiring;
    }

    public long getStartTimestamp() {
        return this.start_timestamp;
    }
    
    /**
     * Removes and returns the oldest queued event of the given type, or null if there is none.
     * Iterating over a copy allows removing from the list inside the loop.
     */
    public ActionEvent pullActionEvents(EActionEventType eventType) {
        synchronized(this.actionEvents) {
            for(ActionEvent event:new LinkedList<ActionEvent>(this.actionEvents)) {
                if(event.getType() == eventType) {
                    this.actionEvents.remove(event);
                    return event;
                }
            }
            return null;
        }
    }
    
    public DeviceHandler getHandler() {
        return handler;
    }
    
    /**
     * Registered through receiver_init for event-capable instances. Each packet produces a new
     * datashot that is published the same way as in inquiry_request.
     */
    private DeviceHandler handler = new DeviceHandler() {
        @Override
        public EProcResult event(DeviceInstance l_instance, Packet l_packet) {
            EProcResult result = EProcResult.REJECTED;
            
            Datashot datashot = new Datashot(root_inst);
            result = ((DeviceEvInstance)l_instance).event(l_packet,datashot.get_measures());

            if(EProcResult.OK == result) {
                // As in inquiry, a missing MODE measure is filled with the local mode.
                if(null == datashot.get_measures().get(EIntMeasureType.MODE.get_id()))
                    datashot.get_measures().put(EIntMeasureType.MODE.get_id(), mode.get_id()); 

                datashot.set_network_status(ENetworkStatus.OK);
            }
            else {
                switch(result) {
                    case BAD_CONNECTION:
                        datashot.set_network_status(ENetworkStatus.UNSTABLE);
                        break;
                    case INVALID_DATA:
                        datashot.set_network_status(ENetworkStatus.INVALID_DATA);
                        break;
                    // A SENSELESS packet is dropped without publishing anything or touching the
                    // stored datashot.
                    case SENSELESS:
                        return result;
                    default:
                        datashot.set_network_status(ENetworkStatus.UNSTABLE);
                        break;
                }
            }

            if(EControllerType.BY_CLIENT != project.get_controller().get_type()) {
                set_datashot(datashot);

                if(null != root_inst.getCommunicator())
                    root_inst.getCommunicator().force(); // Отправим сразу же выбранные данные по сети, если контроллер интегрирован с сервером.
                else
                    root_inst.log(ELogType.ERR, this.toString(), "Communicator is null");
            }
            else {
                InformEventHandler me_handler = root_inst.get_me_handler();
                if(null != me_handler)
                    me_handler.measures_event(id,datashot.get_full_measures());
            }

            return result;
        }
    };
    
    /**
     * Shows the vendor and device ids in hex after the class name and id, followed by the name and
     * any comment.
     */
    public String toString() {
        return getClass().getSimpleName() + " [" + Long.toString(id) + "]" + Utils.Short2Hex(vendor_id) + ":" + Utils.Short2Hex(device_id) + " " + name + (comment.isEmpty()?"":(" (" + comment + ")"));
    }
}
