/*
 * Represents a project gateway and drives its GATEWAY_LIBRARY instance. init() creates the
 * instance and starts it on an interface. For a root gateway that interface comes from the
 * controller's interrogator; for a child it comes from the parent's instance, after the parent
 * chain has been initialized. equals() compares the settings that Project.take_over uses to keep
 * an old gateway running. The handler turns the library's callbacks into look-ups of the project's
 * devices and gateways, orders for the server, or extra inquiries.
 */
package ru.p5277.controller.base.local;

import calnera.GatewayHandler;
import calnera.Packet;
import calnera.PnPInfo;
import calnera.enums.ELogType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.instances.DeviceEvInstance;
import calnera.instances.DeviceInstance;
import calnera.instances.GatewayInstance;
import calnera.instances.Instance;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.local.orders.PnPDevicesAddOrder;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// A gateway of the project: its GATEWAY_LIBRARY instance, on the controller's interface or behind its parent gateway
public class Gateway extends CommonDevice
{
    /**
     * Key into project.get_dev_types(), saved back as TYPE_ID.
     */
    private final int type_id;

    public Gateway(c5277_instance l_root_inst, Project l_project, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_project, l_wobj);
        type_id = l_wobj.get(wDict.TYPE_ID).getInteger();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject result = super.get_wobjs();
        result.add(new wNumber(wDict.TYPE_ID, type_id));
        return result;
    }

    @Override
    public boolean equals(ProjectItem l_old) throws Exception
    {
        Gateway old = (Gateway)l_old;
        // Library model ids are checked in Project.take_over; here only type, placement, interface
        // and parameters are compared.
        if(null == old)
            return false;

        boolean equal = (type_id == old.type_id);
        equal &= Objects.equals(gateway_id, old.get_parent_gateway_id());
        equal &= Objects.equals(owner_iface_id, old.get_owner_iface_id());
        equal &= (null == iface_info) ? (null == old.get_iface_info()) : iface_info.equals(old.get_iface_info());
        equal &= params.equals(old.get_params());
        // The old gateway is the one that keeps running, so the new comment is copied onto it.
        if(equal)
            old.setComment(comment);
        return equal;
    }

    // Loads and inits the library: a root gateway on its interrogator's interface, a child one on its parent's next interface
    public EProcResult init(Interrogator l_interrogator)
    {
        // Does nothing once initialized. After a failed attempt the created instance is kept and
        // only its init is retried.
        if(initialized)
            return EProcResult.OK;

        try
        {
            if(null == instance)
                instance = root_inst.get_loader().create_instance(EContentType.GATEWAY_LIBRARY, vendor_id * 65536L + device_id, null, root_inst);
            if(null == instance)
            {
                root_inst.log(ELogType.ERR, toString(), "absent instance library");
                return EProcResult.UNSUPPORTED;
            }

            Gateway parent = get_parent_gateway();
            Instance parent_inst;
            if(null == parent)
            {
                if(null == l_interrogator)
                    return EProcResult.REJECTED; // no interface yet (a plug-and-play gateway waits for its port)
                parent_inst = project.get_controller();
                iface = l_interrogator.get_iface();
            }
            else
            {
                // The parent chain is initialized first with the same interrogator. If the parent
                // is still not ready, this gateway returns REJECTED and can be tried again later.
                if(!parent.is_initialized())
                    parent.init(l_interrogator);
                if(!parent.is_initialized())
                    return EProcResult.REJECTED;
                parent_inst = parent.get_instance();
                GatewayInterface owner_iface = project.get_gateway_ifaces().get(owner_iface_id);
                // The parent's library hands out the interface from the owner interface's number
                // plus this gateway's interface type, number and parameters. An unknown
                // owner_iface_id leaves owner_iface null and ends in the FAULT path.
                iface = parent.get_instance().get_next_iface(owner_iface.get_num(), iface_info.get_type(), iface_info.get_num(), iface_info.get_params_map());
            }

            EProcResult epr = get_instance().init(parent_inst, handler, iface, get_params_map());
            root_inst.log(ELogType.INF, toString(), "instance init:" + epr);
            // SENSELESS counts as success as well as OK; any other result leaves initialized
            // false.
            if((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr))
            {
                get_instance().receiver_init();
                initialized = true;
            }
            return epr;
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
            return EProcResult.FAULT;
        }
    }

    @Override
    public boolean is_initialized()
    {
        Gateway parent = get_parent_gateway();
        // A child counts as initialized only while every gateway above it does.
        return initialized && ((null == parent) || parent.is_initialized());
    }

    @Override
    public void disable()
    {
        super.disable();
        // The interface is dropped so that the next init obtains it again.
        iface = null;
    }

    public Gateway get_parent_gateway()
    {
        return project.get_gateway(gateway_id);
    }

    public GatewayInstance get_instance()
    {
        return (GatewayInstance)instance;
    }

    public DeviceType get_type()
    {
        return project.get_dev_types().get(type_id);
    }

    // The project's device (or gateway) with this UID
    private CommonDevice get_by_uid(String l_uid)
    {
        CommonDevice result = project.get_pnps().get(l_uid);
        // Plug-and-play devices are searched first, then gateways.
        return (null == result) ? project.get_gateway_by_uid(l_uid) : result;
    }

    // The library's callbacks, routed to the project's devices
    private final GatewayHandler handler = new GatewayHandler()
    {
        // A plug-and-play device behind this gateway: the known one's instance; an unknown one goes to the server
        @Override
        public Instance attach(PnPInfo l_info)
        {
            CommonDevice item = get_by_uid(l_info.get_uid());
            // A known UID gets that item's current instance, which is still null if the item has
            // not created one yet.
            if(null != item)
                return item.instance;

            LinkedList<PnPInfo> infos = new LinkedList<>();
            infos.add(l_info);
            // An unknown device is reported to the server as an order, and force() sends it with
            // the next inform rather than after the period; the library gets null.
            root_inst.getCommunicator().add_order(new PnPDevicesAddOrder(root_inst, infos));
            root_inst.getCommunicator().force();
            return null;
        }

        @Override
        public void dettach(GatewayInstance l_gateway, Instance l_instance)
        {
            root_inst.log(ELogType.INF, Gateway.this.toString(), "dettach " + l_instance);
        }

        // Data pushed by a device behind this gateway
        @Override
        public EProcResult event(Instance l_instance, Packet l_packet)
        {
            for(Device device : project.get_devices().values())
            {
                // Only event-capable instances are passed on; a packet from any other instance
                // gives UNSUPPORTED.
                if((l_instance == device.get_instance()) && (l_instance instanceof DeviceEvInstance))
                    return device.getHandler().event((DeviceInstance)l_instance, l_packet);
            }
            return EProcResult.UNSUPPORTED;
        }

        @Override
        public boolean is_awake_necessary(String l_addr)
        {
            return false;
        }

        @Override
        public void awake(String l_addr)
        {
        }

        // Extra scan: the child devices at these bus addresses have news, they are inquired first
        @Override
        public void inquire_request(HashSet<Integer> l_ids)
        {
            for(Device device : project.get_devices().values())
            {
                // Checks only devices directly under this gateway that have extrascan on and an
                // interface description.
                if(Objects.equals(id, device.get_parent_gateway_id()) && device.get_extrascan() && (null != device.get_iface_info()))
                {
                    try
                    {
                        // The BUS_ADDR parameter is trimmed and parsed, so " 12" becomes 12. A
                        // missing or non-numeric value throws, is logged, and the loop moves on to
                        // the next device.
                        if(l_ids.contains(Integer.valueOf(device.get_iface_info().get_params_map().get(EParamType.BUS_ADDR.get_id()).trim())))
                        {
                            device.touch();
                            device.inquiry_request(false, true);
                        }
                    }
                    catch(Exception ex)
                    {
                        root_inst.log(ELogType.ERR, Gateway.this.toString(), ex);
                    }
                }
            }
        }

        @Override
        public Boolean is_exist(String l_bus_addr, Integer l_port, String l_id)
        {
            // Existence is judged by the UID alone; the bus address and port are not used.
            return null != get_by_uid(l_id);
        }
    };
}
