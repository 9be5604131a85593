/*
 * Holds the configuration shared by devices, gateways and services. It reads that configuration
 * from a project wObject, and get_wobjs writes it back under the same keys. The constructor reads
 * the library ids, then the optional gateway, owner interface, interface info and comment, and
 * then the PARAMS array through Param.parse. A subclass such as Service loads the library into
 * instance and sets initialized; disable stops that instance and clears both, so a later enable
 * starts afresh. Any thread may queue orders into a list guarded by its own lock, and pull_orders
 * drains them in one batch.
 */
package ru.p5277.controller.base.local;

import calnera.Utils;
import calnera.enums.ELogType;
import calnera.enums.EParamType;
import calnera.instances.Instance;
import calnera.interfaces.Interface;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// What a device and a gateway share: library ids, parent gateway, owner interface, params and the loaded instance
public abstract class CommonDevice extends ProjectItem<CommonDevice>
{
    protected int vendor_id;
    protected int device_id;
    protected Long gateway_id = null;     // parent gateway
    protected Long owner_iface_id = null; // CntrInterface id, or GatewayInterface id behind a gateway
    /**
     * Stays null when the wObject has no IFACE or it is empty; get_wobjs then omits the IFACE
     * entry.
     */
    protected InterfaceInfo iface_info = null;
    protected ProjectItemsContainer<Param> params;
    protected String comment = "";

    /**
     * Set by the subclass when it enables; disable stops it and sets it back to null.
     */
    protected Instance instance = null;
    protected Interface iface = null;
    protected boolean initialized = false;

    /**
     * Guarded by its own monitor, because add_order and pull_orders may run on different threads.
     */
    private final LinkedList<Order> orders = new LinkedList<>();

    public CommonDevice(c5277_instance l_root_inst, Project l_project, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_project, l_wobj);

        vendor_id = l_wobj.get(wDict.VENDOR_ID).getInteger();
        device_id = l_wobj.get(wDict.DEVICE_ID).getInteger();
        if(l_wobj.contains(wDict.GATEWAY_ID))
            gateway_id = l_wobj.get(wDict.GATEWAY_ID).getLong();
        if(l_wobj.contains(wDict.IFACE_ID))
            owner_iface_id = l_wobj.get(wDict.IFACE_ID).getLong();
        // An empty IFACE object counts as absent and leaves iface_info null.
        if(l_wobj.contains(wDict.IFACE) && !l_wobj.get(wDict.IFACE).isEmpty())
            iface_info = new InterfaceInfo(l_wobj.get(wDict.IFACE));
        // A null COMMENT string keeps the empty default, so toString can call isEmpty on comment.
        if(l_wobj.contains(wDict.COMMENT) && (null != l_wobj.get(wDict.COMMENT).getString()))
            comment = l_wobj.get(wDict.COMMENT).getString();
        params = Param.parse(l_root_inst, l_project, l_wobj);
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.VENDOR_ID, vendor_id));
        result.add(new wNumber(wDict.DEVICE_ID, device_id));
        // Both ids are added even when null; only iface_info is skipped when absent.
        result.add(new wNumber(wDict.GATEWAY_ID, gateway_id));
        result.add(new wNumber(wDict.IFACE_ID, owner_iface_id));
        if(null != iface_info)
            result.add(iface_info.get_wobjs());
        result.add(new wString(wDict.COMMENT, comment));
        wArray w_params = new wArray(wDict.PARAMS);
        for(Param param : params.values())
            w_params.add(param.get_wobjs());
        result.add(w_params);
        return result;
    }

    public boolean is_initialized()
    {
        return initialized;
    }

    public int get_vendor_id()
    {
        return vendor_id;
    }

    public int get_device_id()
    {
        return device_id;
    }

    public Long get_parent_gateway_id()
    {
        return gateway_id;
    }

    public Long get_owner_iface_id()
    {
        return owner_iface_id;
    }

    public InterfaceInfo get_iface_info()
    {
        return iface_info;
    }

    public ProjectItemsContainer<Param> get_params()
    {
        return params;
    }

    /**
     * Linear scan that returns the first param whose type id matches, or null; with duplicate
     * types, the container's iteration order decides which one wins.
     */
    public Param get_param_by_type(EParamType l_type)
    {
        for(Param param : params.values())
        {
            if(param.get_type_id() == l_type.get_id())
                return param;
        }
        return null;
    }

    /**
     * A later param of the same type overwrites an earlier one in the map; this map is what
     * Service.enable passes to the library's init.
     */
    public HashMap<Integer, String> get_params_map()
    {
        HashMap<Integer, String> result = new HashMap<>();
        for(Param param : params.values())
            result.put(param.get_type_id(), param.get_value());
        return result;
    }

    // Value of the UID param, null when absent
    public String get_uid()
    {
        Param param = get_param_by_type(EParamType.UID);
        return null == param ? null : param.get_value();
    }

    public void setComment(String l_comment)
    {
        comment = null == l_comment ? "" : l_comment;
    }

    // Queued for the interrogator, which runs them with the device connected
    public void add_order(Order l_order)
    {
        synchronized(orders)
        {
            orders.add(l_order);
        }
    }

    /**
     * Copies and clears under one lock, so an order added concurrently lands either in this batch
     * or in the next one, never in both or neither.
     */
    public LinkedList<Order> pull_orders()
    {
        synchronized(orders)
        {
            LinkedList<Order> result = new LinkedList<>(orders);
            orders.clear();
            return result;
        }
    }

    // Stops the library instance
    @Override
    public void disable()
    {
        // A failure of instance.disable is logged and swallowed, so initialized and instance are
        // reset in every case.
        if(null != instance)
        {
            try
            {
                instance.disable();
            }
            catch(Exception ex)
            {
                root_inst.log(ELogType.ERR, toString(), ex);
            }
        }
        initialized = false;
        instance = null;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [" + id + "]" + Utils.Short2Hex(vendor_id) + ":" + Utils.Short2Hex(device_id) + (comment.isEmpty() ? "" : (" (" + comment + ")"));
    }
}
