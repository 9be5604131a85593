/*
 * Holds one controller project, parsed from its wObject tree and written back by get_wobjs.
 * Config.set_project calls apply() with the running project and then enable(). apply moves the old
 * controller, gateways, services and devices that equal the new ones into this project so they
 * keep running, records them in running, and disables the rest of the old project. enable() starts
 * only what was not taken over, and a daemon timer starts gateways and devices on its first run,
 * then ticks every location each INQUIRY_TICK ms. disable() stops the timer and then everything
 * not kept, in reverse start order.
 */
package ru.p5277.controller.base.local;

import calnera.enums.ELogType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// The controller's project: controller, dictionaries, users, gateways, services and locations with their devices
public class Project
{
    /**
     * Also the period of the timer that enable() starts.
     */
    static final long INQUIRY_TICK = 10000; // the frequent inquiry of Device.inquiry_request

    private final c5277_instance root_inst;
    /**
     * Communicator.sync does not replace a project with a negative stamp unless a reset is asked
     * for.
     */
    private long timestamp = 0; // negative: locally modified
    private long expiration_time = 0; // minutes
    private Controller controller;
    private final HashMap<Integer, DeviceType> dev_types = new HashMap<>();
    private final HashMap<Long, CntrInterface> controller_ifaces = new HashMap<>();
    private final HashMap<Long, GatewayInterface> gateway_ifaces = new HashMap<>();
    private final LinkedList<User> users = new LinkedList<>();
    private final HashMap<String, Device> pnps = new HashMap<>();
    private final ProjectItemsContainer<Gateway> gateways;
    private final ProjectItemsContainer<Service> services;
    private final ProjectItemsContainer<Location> locations;
    /**
     * Filled by apply and read by enable, which skips its members and then clears the set.
     */
    private final HashSet<Object> running = new HashSet<>(); // taken over running from the previous project
    /**
     * Set in enable and cleared in stop_timer, both under this object's lock.
     */
    private Timer timer = null;

    public Project(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        root_inst = l_root_inst;
        // A missing TIMESTAMP or EXPIRATION_TIME leaves the value at 0.
        if(l_wobj.contains(wDict.TIMESTAMP))
            timestamp = l_wobj.get(wDict.TIMESTAMP).getLong();
        if(l_wobj.contains(wDict.EXPIRATION_TIME))
            expiration_time = l_wobj.get(wDict.EXPIRATION_TIME).getLong();
        if(!l_wobj.contains(wDict.CONTROLLER))
            throw new Exception("Project without controller");
        controller = Controller.get_instance(l_root_inst, l_wobj.get(wDict.CONTROLLER));
        // A null from Controller.get_instance aborts the whole parse.
        if(null == controller)
            throw new Exception("Project's controller type not allowed");

        // A project read without the dictionaries (get_wobjs(.., false)) comes back with the running ones
        Project current = (null == root_inst.getConfig()) ? null : root_inst.getConfig().getProject();
        // A dictionary absent from the tree is copied from the running project, or stays empty
        // when there is none. Users, gateways, services and locations are never copied this way.
        if(l_wobj.contains(wDict.DEVICE_TYPES))
        {
            for(wObject w_item : l_wobj.get(wDict.DEVICE_TYPES).getItems())
            {
                DeviceType item = new DeviceType(w_item);
                dev_types.put(item.get_id(), item);
            }
        }
        else if(null != current)
            dev_types.putAll(current.dev_types);
        if(l_wobj.contains(wDict.CNTR_IFACES))
        {
            for(wObject w_item : l_wobj.get(wDict.CNTR_IFACES).getItems())
            {
                CntrInterface item = new CntrInterface(w_item);
                controller_ifaces.put(item.get_id(), item);
            }
        }
        else if(null != current)
            controller_ifaces.putAll(current.controller_ifaces);
        if(l_wobj.contains(wDict.GATEWAY_IFACES))
        {
            for(wObject w_item : l_wobj.get(wDict.GATEWAY_IFACES).getItems())
            {
                GatewayInterface item = new GatewayInterface(w_item);
                gateway_ifaces.put(item.get_id(), item);
            }
        }
        else if(null != current)
            gateway_ifaces.putAll(current.gateway_ifaces);

        if(l_wobj.contains(wDict.USERS))
        {
            for(wObject w_item : l_wobj.get(wDict.USERS).getItems())
                users.add(new User(w_item));
        }
        gateways = new ProjectItemsContainer<>(l_root_inst);
        if(l_wobj.contains(wDict.GATEWAYS))
        {
            for(wObject w_item : l_wobj.get(wDict.GATEWAYS).getItems())
            {
                Gateway item = new Gateway(l_root_inst, this, w_item);
                gateways.put(item.getId(), item);
            }
        }
        services = new ProjectItemsContainer<>(l_root_inst);
        if(l_wobj.contains(wDict.SERVICES))
        {
            for(wObject w_item : l_wobj.get(wDict.SERVICES).getItems())
            {
                Service item = new Service(l_root_inst, this, w_item);
                services.put(item.getId(), item);
            }
        }
        // pnps gets its entries only through Location.parse here.
        locations = Location.parse(l_root_inst, l_wobj, this, pnps);
    }

    public wObject get_wobjs(boolean l_with_license, boolean l_with_dicts) throws Exception
    {
        wObject result = new wObject(wDict.PROJECT);
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        result.add(new wNumber(wDict.EXPIRATION_TIME, expiration_time));

        wObject w_controller = new wObject(wDict.CONTROLLER);
        for(wObject w_item : controller.get_wobjs(l_with_license).getItems())
            w_controller.add(w_item);
        result.add(w_controller);

        // Without l_with_dicts the three dictionaries are left out, and a later parse of this tree
        // takes them from the running project.
        if(l_with_dicts)
        {
            wArray w_items = new wArray(wDict.DEVICE_TYPES);
            for(DeviceType item : dev_types.values())
                w_items.add(item.get_wobjs());
            result.add(w_items);
            w_items = new wArray(wDict.CNTR_IFACES);
            for(CntrInterface item : controller_ifaces.values())
                w_items.add(item.get_wobjs());
            result.add(w_items);
            w_items = new wArray(wDict.GATEWAY_IFACES);
            for(GatewayInterface item : gateway_ifaces.values())
                w_items.add(item.get_wobjs());
            result.add(w_items);
        }

        // Users, gateways, services and locations are always written, as empty arrays when there
        // are none.
        wArray w_items = new wArray(wDict.USERS);
        for(User item : users)
            w_items.add(item.get_wobjs());
        result.add(w_items);
        w_items = new wArray(wDict.GATEWAYS);
        for(Gateway item : gateways.values())
            w_items.add(item.get_wobjs());
        result.add(w_items);
        w_items = new wArray(wDict.SERVICES);
        for(Service item : services.values())
            w_items.add(item.get_wobjs());
        result.add(w_items);
        w_items = new wArray(wDict.LOCATIONS);
        for(Location item : locations.values())
            w_items.add(item.get_wobj(true));
        result.add(w_items);
        return result;
    }

    // Takes over the running project: its items that equal the new ones keep running here (updated in place), the rest of it is disabled
    public void apply(Project l_old) throws Exception
    {
        // With no previous project nothing is taken over, and enable() starts everything.
        if(null == l_old)
            return;

        // The old timer stops first, so its ticks do not act on items while they move to this
        // project.
        l_old.stop_timer();
        // Nothing is taken over unless the controllers are equal; otherwise the old project is
        // disabled whole.
        if(controller.equals(l_old.get_controller()))
        {
            Controller old_controller = l_old.get_controller();
            old_controller.set_comment(controller.get_comment());
            old_controller.set_logging(controller.is_logging());
            old_controller.set_license(controller.get_license());
            // The old controller object keeps running with the new comment, logging flag and
            // licence.
            controller = old_controller;
            running.add(controller);

            // Gateways, from the root down: a gateway keeps running only under a running parent
            boolean taken = true;
            // Passes repeat until one takes nothing, because a child can be visited before its
            // parent. With child C under P, visited first: pass 1 skips C (P not yet running) and
            // takes P, pass 2 takes C, and pass 3 takes nothing and ends the loop.
            while(taken)
            {
                taken = false;
                // Iterates a copy because taken gateways replace map entries; the running check
                // skips those taken in an earlier pass.
                for(Gateway gateway : new LinkedList<>(gateways.values()))
                {
                    Gateway old = l_old.get_gateway(gateway.getId());
                    if(!running.contains(gateway) && (null != old) && is_running_parent(gateway.get_parent_gateway_id()) && take_over(gateway, old))
                    {
                        gateways.put(old.getId(), old);
                        taken = true;
                    }
                }
            }
            // Services have no parent, so only their equality decides.
            for(Service service : new LinkedList<>(services.values()))
            {
                Service old = l_old.get_services().get(service.getId());
                if((null != old) && take_over(service, old))
                    services.put(old.getId(), old);
            }
            for(Location location : locations.values())
            {
                for(Device device : new LinkedList<>(location.get_devices().values()))
                {
                    Device old = l_old.getDevice(device.getId());
                    // A device is kept only when its gateway was kept or it has no gateway.
                    if((null != old) && is_running_parent(device.get_parent_gateway_id()) && take_over(device, old))
                    {
                        location.get_devices().put(old.getId(), old);
                        String uid = device.get_uid();
                        // The UID entry moves to the old object only if it pointed at the replaced
                        // device.
                        if((null != uid) && (device == pnps.get(uid)))
                            pnps.put(uid, old);
                    }
                }
            }
        }
        // Disables everything of the old project that is outside running; the kept items now
        // belong to this one.
        l_old.disable(running);
    }

    private boolean is_running_parent(Long l_gateway_id)
    {
        // Gives true for a root item (null id) and false for an id that matches no gateway here.
        return (null == l_gateway_id) || running.contains(gateways.get(l_gateway_id));
    }

    // Same library model and equal: the old one runs on, in this project
    private boolean take_over(CommonDevice l_new, CommonDevice l_old) throws Exception
    {
        // Both library ids must match, and then the item's equals decides; for a Gateway that also
        // copies the comment.
        if((l_new.get_vendor_id() != l_old.get_vendor_id()) || (l_new.get_device_id() != l_old.get_device_id()) || !l_new.equals((ProjectItem)l_old))
            return false;

        // Repointing the project makes the old item's look-ups, such as its parent gateway,
        // resolve in this project.
        l_old.project = this;
        running.add(l_old);
        return true;
    }

    // Starts the controller's detectors, the services, the gateways, the devices' inquiry and the periodic inquiry of the locations
    public void enable()
    {
        if(!running.contains(controller))
            controller.enable();
        for(Service service : services.values())
        {
            if(!running.contains(service))
                service.enable();
        }
        // Taken-over gateways and devices are already running and are left out of the start lists.
        final LinkedList<Gateway> gateways_to_start = new LinkedList<>(gateways.values());
        gateways_to_start.removeAll(running);
        final LinkedList<Device> to_start = new LinkedList<>();
        for(Location location : locations.values())
        {
            for(Device device : location.get_devices().values())
            {
                // Disabled devices and the devices of a disabled location are not started.
                if(!location.is_disabled() && device.get_enabled() && !running.contains(device))
                    to_start.add(device);
            }
        }
        running.clear();

        synchronized(this)
        {
            timer = new Timer("Project inquiry", true);
            // A daemon timer that runs first at once and then every INQUIRY_TICK ms. The first run
            // drains both start lists, so later runs only tick the locations.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    while(!gateways_to_start.isEmpty())
                    {
                        // As a device behind it would: a root gateway through its interface's interrogator, a child one through its root's
                        Gateway gateway = gateways_to_start.poll();
                        // The interrogator is chosen by the topmost gateway of the chain.
                        Gateway root = gateway;
                        while(null != root.get_parent_gateway())
                            root = root.get_parent_gateway();
                        Interrogator interrogator = controller.add_interrogator(root);
                        // If the root gets no interrogator, the gateway is polled off without
                        // init. The result of init is ignored, so this timer does not retry a
                        // gateway either way.
                        if(null != interrogator)
                            gateway.init(interrogator);
                    }
                    while(!to_start.isEmpty())
                        to_start.poll().inquiry_start();
                    // All locations share one time per tick; an exception in one is logged and the
                    // rest still tick.
                    long now = System.currentTimeMillis();
                    for(Location location : locations.values())
                    {
                        try
                        {
                            location.inquiry_tick(now);
                        }
                        catch(Exception ex)
                        {
                            root_inst.log(ELogType.ERR, ex);
                        }
                    }
                }
            }, 0, INQUIRY_TICK);
        }
    }

    public void disable()
    {
        disable(new HashSet<>());
    }

    private void disable(HashSet<Object> l_keep)
    {
        // Stops the timer first so no tick touches items being disabled. Then it disables devices,
        // gateways, services and the controller, skipping those in l_keep.
        stop_timer();
        for(Location location : locations.values())
        {
            for(Device device : location.get_devices().values())
            {
                if(!l_keep.contains(device))
                    device.disable();
            }
        }
        for(Gateway gateway : gateways.values())
        {
            if(!l_keep.contains(gateway))
                gateway.disable();
        }
        for(Service service : services.values())
        {
            if(!l_keep.contains(service))
                service.disable();
        }
        if(!l_keep.contains(controller))
            controller.disable();
    }

    private synchronized void stop_timer()
    {
        if(null != timer)
            timer.cancel();
        timer = null;
    }

    public long get_timestamp()
    {
        return timestamp;
    }

    public long get_expiration_time()
    {
        return expiration_time;
    }

    public Controller get_controller()
    {
        return controller;
    }

    public ProjectItemsContainer<Location> get_locations()
    {
        return locations;
    }

    // Devices of all locations
    public Map<Long, Device> get_devices()
    {
        // Builds a new merged map on each call; an id present in two locations keeps the device of
        // the later one.
        HashMap<Long, Device> result = new HashMap<>();
        for(Location location : locations.values())
            result.putAll(location.get_devices());
        return result;
    }

    public Device getDevice(long l_id)
    {
        // The first location holding the id wins; returns null when none does.
        for(Location location : locations.values())
        {
            Device device = location.get_devices().get(l_id);
            if(null != device)
                return device;
        }
        return null;
    }

    public ProjectItemsContainer<Gateway> get_gateways()
    {
        return gateways;
    }

    public Gateway get_gateway(Long l_id)
    {
        // A null id, as for a root item, gives null.
        return (null == l_id) ? null : gateways.get(l_id);
    }

    public Gateway get_gateway_by_uid(String l_uid)
    {
        for(Gateway gateway : gateways.values())
        {
            // A linear search in which a null UID matches nothing.
            if((null != l_uid) && l_uid.equals(gateway.get_uid()))
                return gateway;
        }
        return null;
    }

    public ProjectItemsContainer<Service> get_services()
    {
        return services;
    }

    public LinkedList<User> get_users()
    {
        return users;
    }

    public HashMap<Integer, DeviceType> get_dev_types()
    {
        return dev_types;
    }

    public HashMap<Long, CntrInterface> get_controller_ifaces()
    {
        return controller_ifaces;
    }

    public HashMap<Long, GatewayInterface> get_gateway_ifaces()
    {
        return gateway_ifaces;
    }

    // UID -> device, for plug-and-play look-ups
    public HashMap<String, Device> get_pnps()
    {
        return pnps;
    }

    // Each location with its devices' current datashots
    public HashMap<Location, HashMap<Device, Datashot>> get_datashots()
    {
        // Fresh maps on each call, with an entry for every device of every location, disabled ones
        // included.
        HashMap<Location, HashMap<Device, Datashot>> result = new HashMap<>();
        for(Location location : locations.values())
        {
            HashMap<Device, Datashot> datashots = new HashMap<>();
            for(Device device : location.get_devices().values())
                datashots.put(device, device.get_datashot());
            result.put(location, datashots);
        }
        return result;
    }
}
